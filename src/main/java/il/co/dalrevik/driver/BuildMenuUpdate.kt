package il.co.dalrevik.driver

suspend fun MainActivity.buildMenuUpdate() {
    // בדיקה יזומה לגרסה חדשה (ממתין לסיום)
    DeviceSync.fetchConfig(applicationContext)
    // Runs only after fetchConfig returns, and its message is always toasted.
    val msg = Updater.check(applicationContext, manual = true)
    toast("⬆️ $msg")
}
