package il.co.dalrevik.driver

/** מבצע פעולת-נהג מול השרת ומחיל מייד את התגובה. */
suspend fun MainActivity.act(call: suspend () -> Api.Resp) {
    // Cleared even when the call fails, since r.json is applied either way.
    val r = call()
    if (!r.ok) toast(r.msg())
    shownRideKey = ""
    applyOrPoll(r.json)
}
