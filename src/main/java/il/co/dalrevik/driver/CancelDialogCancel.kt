/*
 * Cancels a ride; the penalty applies only after arrival with option index 0 selected.
 */
package il.co.dalrevik.driver

suspend fun MainActivity.cancelDialogCancel(rideId: Int, arrived: Boolean, selIdx: Int): Api.Resp {
    val penalty = arrived && selIdx == 0
    return Rides.cancel(applicationContext, rideId, penalty)
}
