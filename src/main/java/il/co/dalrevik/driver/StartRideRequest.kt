/*
 * Asks Rides to start one ride and returns the Api response.
 */
package il.co.dalrevik.driver

class StartRideRequest(private val activity: MainActivity, private val rideId: Int) {
    suspend fun run(): Api.Resp { return Rides.start(activity.applicationContext, rideId) }
}
