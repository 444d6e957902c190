/*
 * Reports arrival for one ride through Rides and returns the Api response.
 */
package il.co.dalrevik.driver

class ArrivedRequest(private val activity: MainActivity, private val rideId: Int) {
    suspend fun run(): Api.Resp { return Rides.arrived(activity.applicationContext, rideId) }
}
