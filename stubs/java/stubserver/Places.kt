package stubserver

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import stubserver.StubServer.Call

/**
 * Stand-in for the map search services that the app's AMap search stand-ins (stubs/java/com/amap/api/services)
 * call, over a small table of places seeded from stubs/server/places.json (beside the seed file):
 * GET /amap/regeo?latitude&longitude&radius (reverse geocoding: the address of the nearest place, which is named
 * when it lies within the radius in metres) and GET /amap/poi?keyword&city&pageSize&pageNum (the places whose
 * name or address holds the keyword, in a city given by name, city code or adcode; pages count from 1).
 * Replies: {status: "1", ...}, or {status: "0", info} when the request is wrong.
 */
class Places(file: File) {

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    @Suppress("UNCHECKED_CAST")
    private val table = json.fromJson(file.readText()) as Map<String, Any?>
    private val country = table["country"].toString()
    @Suppress("UNCHECKED_CAST")
    private val places = table["places"] as List<Map<String, Any?>>

    fun register(server: HttpServer) {
        server.createContext("/amap/") { exchange ->
            try {
                val call = Call(exchange)
                val reply = when (call.path) {
                    "/amap/regeo" -> regeo(call)
                    "/amap/poi" -> poi(call)
                    else -> return@createContext call.send(404, "text/plain", "no such endpoint: ${call.path}".toByteArray())
                }
                call.send(200, "application/json;charset=UTF-8", json.toJson(reply).toByteArray())
            } catch (e: Exception) {
                e.printStackTrace()
                Call(exchange).send(500, "text/plain", (e.message ?: e.toString()).toByteArray())
            } finally {
                exchange.close()
            }
        }
    }

    private fun fail(info: String) = mapOf("status" to "0", "info" to info)

    private fun regeo(call: Call): Any {
        val latitude = call.query["latitude"]?.toDoubleOrNull() ?: return fail("缺少纬度")
        val longitude = call.query["longitude"]?.toDoubleOrNull() ?: return fail("缺少经度")
        val radius = call.query["radius"]?.toDoubleOrNull() ?: 1000.0
        val place = places.minByOrNull { metres(latitude, longitude, it) } ?: return fail("没有地点")
        val building = if (metres(latitude, longitude, place) <= radius) place["name"].toString() else ""
        val (province, city) = place["province"].toString() to place["city"].toString()
        val formatAddress = listOf(province, city.takeIf { it != province }.orEmpty(), place["district"], place["township"], building).joinToString("")
        val address = listOf("province", "city", "cityCode", "district", "adCode", "township").associateWith { place[it] }
        return mapOf(
            "status" to "1",
            "regeocode" to address + mapOf("towncode" to "", "neighborhood" to "", "building" to building, "country" to country, "formatAddress" to formatAddress),
        )
    }

    private fun poi(call: Call): Any {
        val keyword = call.query["keyword"]?.trim().takeUnless { it.isNullOrEmpty() } ?: return fail("缺少关键字")
        val city = call.query["city"].orEmpty()
        val pageSize = call.query["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
        val pageNum = call.query["pageNum"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val found = places.filter { place ->
            (place["name"].toString().contains(keyword) || place["address"].toString().contains(keyword)) &&
                (city.isEmpty() || listOf("city", "cityCode", "adCode").any { place[it] == city })
        }
        return mapOf("status" to "1", "count" to found.size, "pois" to found.drop((pageNum - 1) * pageSize).take(pageSize))
    }

    /** Great-circle distance in metres from the point to the place. */
    private fun metres(latitude: Double, longitude: Double, place: Map<String, Any?>): Double {
        val lat2 = Math.toRadians((place["latitude"] as Number).toDouble())
        val lat1 = Math.toRadians(latitude)
        val dLng = Math.toRadians((place["longitude"] as Number).toDouble() - longitude)
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLng / 2).pow(2)
        return 2 * 6371000.0 * asin(sqrt(h))
    }
}
