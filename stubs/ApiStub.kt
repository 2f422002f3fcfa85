// Stand-in for the company's REST API, for runs and tests: it serves the endpoints the IDS app calls
// (login/, batch/sync/, logs/, batch/refresh/, batch/move/, batch/state/next/, batch/log/add/) on
// 127.0.0.1, from an in-memory store loaded from stubs/seed.json. Moves, state changes and new
// logs change that store; nothing is written back to the file. Tests can make a path's next call fail.
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.meltetec.ids.data.BatchJSON
import com.meltetec.ids.data.BatchLocationJSON
import com.meltetec.ids.data.CustomerJSON
import com.meltetec.ids.data.LocationJSON
import com.meltetec.ids.data.LogJSON
import com.meltetec.ids.data.MoveBatchLocationJSON
import com.meltetec.ids.data.MoveJSON
import com.meltetec.ids.data.MoveLocationJSON
import com.meltetec.ids.data.POSTlogJSON
import com.meltetec.ids.data.POSTmoveJSON
import com.meltetec.ids.data.POSTrefreshJSON
import com.meltetec.ids.data.POSTstateJSON
import com.meltetec.ids.data.SyncJSON
import com.meltetec.ids.data.UserJSON
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Records of seed.json. Every field has a default so Gson builds them through the no-arg constructor.
private class SeedUser(val id: Int = 0, val user: String = "", val password: String = "", val perms: List<String> = listOf())
private class SeedState(val name: String = "", val status: String = "", val status_display: String = "")
private class SeedProduct(val product: Int = 0, val name: String = "", val short_name: String = "", val group: String = "", val type_of: String = "")
private class SeedCustomer(val customer: Int = 0, val corporate_name: String = "", val company: Int = 0)
private class SeedLocation(
    val location: Int = 0, val reference: String = "", val name: String = "", val type_of: String = "",
    val scrap: Boolean = false, val return_product: Boolean = false, val no_stock: Boolean = false,
    val active: Boolean = true, val localization: String = "", val barcode: String = "",
    val father: Int = 0, val company: Int = 0, val centre: Int = 0)
private class SeedBatch(
    val batch: Int = 0, val batch_text: String = "", val batch_year: String = "", val manufacturing_order: Int = 0,
    val customer: Int = 0, val supplier: Int = 0, val supplier_name: String = "", val product: Int = 0,
    val formula: Int = 0, val entry_date: String = "", val salt_entry_date: String = "",
    val slot_date_limit: String? = null, var state: Int = 0, val units: Double = 0.0, val stock: Double = 0.0,
    val units_nc: Double = 0.0, val units_nc_entry: Double = 0.0, val permanencia: Int = 0,
    val slaughter_batches: String = "", var last_location: Int = 0, val last_expedition: String = "",
    val units_exp: Double = 0.0, val notes: String = "", val price_storage: Double = 0.0,
    val almac: Double = 0.0, val company: Int = 0)
private class Seed(
    val users: List<SeedUser> = listOf(), val states: List<SeedState> = listOf(),
    val products: List<SeedProduct> = listOf(), val customers: List<SeedCustomer> = listOf(),
    val locations: List<SeedLocation> = listOf(), val batches: List<SeedBatch> = listOf(),
    val batch_locations: List<BatchLocationJSON> = listOf(), val logs: List<LogJSON> = listOf())

private class Reply(val code: Int, val body: Any)

private fun fail(code: Int, detail: String) = Reply(code, mapOf("detail" to detail))

private fun round2(x: Double) = Math.round(x * 100.0) / 100.0

class ApiStub(seed: File = File("stubs/seed.json")) {
    private val gsonIn = Gson()
    private val gsonOut = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val lock = Any()

    private val users: List<SeedUser>
    private val states: List<SeedState>
    private val products: Map<Int, SeedProduct>
    private val customers: List<SeedCustomer>
    private val locations: List<SeedLocation>
    private val batches: List<SeedBatch>
    private val batchLocations: MutableList<BatchLocationJSON>
    private val logs: MutableList<LogJSON>
    private val tokens = HashMap<String, SeedUser>()
    private var nextBatchLocationId: Int
    private var nextLogId: Int

    /** Paths ("/logs/") whose next call gets this HTTP code and a body that is no record, as from a failing server; set by tests. */
    val broken = java.util.concurrent.ConcurrentHashMap<String, Int>()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        val s = gsonIn.fromJson(seed.readText(Charsets.UTF_8), Seed::class.java)
        users = s.users
        states = s.states
        products = s.products.associateBy { it.product }
        customers = s.customers
        locations = s.locations
        batches = s.batches
        batchLocations = s.batch_locations.map { it.copy() }.toMutableList()
        logs = s.logs.map { it.copy() }.toMutableList()
        nextBatchLocationId = (batchLocations.maxOfOrNull { it.id } ?: 0) + 1
        nextLogId = (logs.maxOfOrNull { it.id } ?: 0) + 1
        require(states.isNotEmpty()) { "seed has no states" }
    }

    /** Binds 127.0.0.1 on [port] (0 = any free port) and starts serving. */
    fun start(port: Int = 0): ApiStub {
        check(server == null) { "already started" }
        val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "api-stub").apply { isDaemon = true } }
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        srv.createContext("/") { ex -> handle(ex) }
        srv.executor = pool
        srv.start()
        server = srv
        executor = pool
        return this
    }

    /** Base URL with a trailing slash, e.g. "http://127.0.0.1:8000/". Only valid after [start]. */
    val url: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}/"

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** The batch/sync/ answer as the store stands now. */
    fun sync(): SyncJSON = synchronized(lock) {
        val today = LocalDate.now()
        SyncJSON(
            batches.map { batchJson(it, today) }.toTypedArray(),
            batchLocations.sortedBy { it.id }.map { it.copy() }.toTypedArray(),
            customers.map { customerJson(it) }.toTypedArray(),
            locations.map { locationJson(it) }.toTypedArray(),
            logs.map { it.copy() }.toTypedArray())
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val reply = try {
                route(ex)
            } catch (e: Exception) {
                fail(500, e.toString())
            }
            val bytes = gsonOut.toJson(reply.body).toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(reply.code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private val methods = mapOf(
        "/login/" to "GET", "/batch/sync/" to "GET", "/logs/" to "GET", "/batch/refresh/" to "POST",
        "/batch/move/" to "POST", "/batch/state/next/" to "POST", "/batch/log/add/" to "POST")

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val method = methods[path] ?: return fail(404, "Not found.")
        broken.remove(path)?.let { return Reply(it, "broken") }
        val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
        if (path == "/login/") {
            if (ex.requestMethod != method) return fail(405, "Method \"${ex.requestMethod}\" not allowed.")
            return login(auth)
        }
        val user = tokenUser(auth) ?: return fail(401, "Invalid token.")
        if (ex.requestMethod != method) return fail(405, "Method \"${ex.requestMethod}\" not allowed.")
        when (path) {
            "/batch/sync/" -> return Reply(200, sync())
            "/logs/" -> return Reply(200, synchronized(lock) { logs.map { it.copy() } })
        }
        val body = try {
            JsonParser.parseString(String(ex.requestBody.readBytes(), Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            return fail(400, "JSON parse error.")
        }
        return try {
            synchronized(lock) {
                when (path) {
                    "/batch/refresh/" -> refresh(gsonIn.fromJson(body, POSTrefreshJSON::class.java))
                    "/batch/move/" -> move(gsonIn.fromJson(body, POSTmoveJSON::class.java))
                    "/batch/state/next/" -> nextState(gsonIn.fromJson(body, POSTstateJSON::class.java))
                    else -> addLog(gsonIn.fromJson(body, POSTlogJSON::class.java), body, user)
                }
            }
        } catch (e: com.google.gson.JsonParseException) {
            fail(400, "Invalid body: ${e.message}")
        }
    }

    // ---- authentication ----

    private fun login(auth: String): Reply {
        if (!auth.startsWith("Basic ", ignoreCase = true)) return fail(401, "Authentication credentials were not provided.")
        val pair = try {
            String(Base64.getDecoder().decode(auth.substring(6).trim()), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            return fail(401, "Invalid basic header.")
        }
        val colon = pair.indexOf(':')
        val user = if (colon < 0) null
        else users.find { it.user == pair.substring(0, colon) && it.password == pair.substring(colon + 1) }
        if (user == null) return fail(401, "Invalid username/password.")
        val token = ByteArray(20).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        synchronized(lock) { tokens[token] = user }
        return Reply(200, UserJSON(user.user, token, user.perms.toTypedArray()))
    }

    private fun tokenUser(auth: String): SeedUser? {
        if (!auth.startsWith("Token ", ignoreCase = true)) return null
        return synchronized(lock) { tokens[auth.substring(6).trim()] }
    }

    // ---- actions (called holding the lock) ----

    private fun refresh(req: POSTrefreshJSON): Reply {
        val batch = batchByOrder(req.manufacturing_order) ?: return fail(404, "Unknown manufacturing order.")
        val held = batchLocations.filter { it.batch == batch.batch }.sortedBy { it.id }
            .map { MoveBatchLocationJSON(it.id, it.stock, it.units, it.batch, moveLocation(it.location)) }
        val targets = locations.filter { isLeaf(it.location) }.map { moveLocation(it.location) }
        return Reply(200, MoveJSON(held.toTypedArray(), targets.toTypedArray()))
    }

    private fun move(req: POSTmoveJSON): Reply {
        val batch = batchByOrder(req.manufacturing_order) ?: return fail(400, "Unknown manufacturing order.")
        val from = batchLocations.find { it.id == req.batch_location } ?: return fail(400, "Unknown batch location.")
        if (from.batch != batch.batch) return fail(400, "Batch location is not of that manufacturing order.")
        if (locations.none { it.location == req.new_location } || !isLeaf(req.new_location))
            return fail(400, "Unknown or invalid destination location.")
        if (req.new_location == from.location) return fail(400, "Destination is the origin location.")
        if (req.units <= 0 || req.units > from.units) return fail(400, "Invalid number of units.")

        val units = req.units.toDouble()
        val share = if (units == from.units) from.stock else round2(from.stock * units / from.units)
        from.units -= units
        from.stock = round2(from.stock - share)
        if (from.units <= 0.0) batchLocations.removeIf { it.id == from.id }
        val to = batchLocations.find { it.batch == batch.batch && it.location == req.new_location }
        if (to != null) {
            to.units += units
            to.stock = round2(to.stock + share)
        } else {
            batchLocations.add(BatchLocationJSON(nextBatchLocationId++, share, units, batch.batch, req.new_location))
        }
        batch.last_location = req.new_location
        return Reply(200, mapOf("ok" to true))
    }

    private fun nextState(req: POSTstateJSON): Reply {
        val batch = batchByOrder(req.manufacturing_order) ?: return fail(400, "Unknown manufacturing order.")
        if (batch.state >= states.size - 1) return fail(400, "Batch is already at its last state.")
        batch.state++
        return Reply(200, mapOf("ok" to true, "state" to states[batch.state].name))
    }

    private fun addLog(req: POSTlogJSON, body: JsonObject, user: SeedUser): Reply {
        val batch = batchByOrder(req.manufacturing_order) ?: return fail(400, "Unknown manufacturing order.")
        if (req.units <= 0) return fail(400, "Invalid number of units.")
        fun text(name: String): String? = body.get(name)?.takeIf { it.isJsonPrimitive }?.asString
        val type = text("type_log") ?: ""
        val display = when (type) { "4" -> "Embolado"; "3" -> "Cambio de aceite"; else -> "Otro" }
        val date = text("issue_date")?.takeIf { it.isNotBlank() } ?: LocalDate.now().toString()
        val log = LogJSON(nextLogId++, batch.manufacturing_order, date, type, display, text("text") ?: "",
            req.units.toDouble(), user.id)
        logs.add(log)
        return Reply(200, log.copy())
    }

    // ---- derived data (called holding the lock) ----

    private fun batchByOrder(order: Int) = batches.find { it.manufacturing_order == order }

    private fun location(id: Int) = locations.find { it.location == id }

    private fun isLeaf(id: Int) = locations.none { it.father == id }

    private fun path(id: Int): String {
        val loc = location(id) ?: return ""
        return if (loc.father == 0 || location(loc.father) == null) loc.name else path(loc.father) + "/" + loc.name
    }

    /** The location itself followed by all its descendants, depth first. */
    private fun subtree(id: Int): List<Int> =
        listOf(id) + locations.filter { it.father == id }.flatMap { subtree(it.location) }

    private fun moveLocation(id: Int): MoveLocationJSON {
        val loc = location(id)
        return MoveLocationJSON(id, loc?.name ?: "", path(id), loc?.type_of ?: "", loc?.father ?: 0)
    }

    private fun group(batchId: Int): String =
        products[batches.find { it.batch == batchId }?.product]?.group ?: ""

    /** Units or stock of the batch locations held, of one product group (null: all). */
    private fun sumOf(held: List<BatchLocationJSON>, g: String?, f: (BatchLocationJSON) -> Double) =
        round2(held.filter { g == null || group(it.batch) == g }.sumOf(f))

    private fun batchJson(b: SeedBatch, today: LocalDate): BatchJSON {
        val held = batchLocations.filter { it.batch == b.batch }.sortedBy { it.id }
        val state = states[b.state.coerceIn(0, states.size - 1)]
        val product = products[b.product]
        val expired = b.slot_date_limit?.let { ChronoUnit.DAYS.between(today, LocalDate.parse(it)).toInt() } ?: 0
        val json = BatchJSON(
            b.batch, b.batch_text, b.batch_year, state.status, state.status_display, b.entry_date,
            b.salt_entry_date, customers.find { it.customer == b.customer }?.corporate_name ?: "",
            b.supplier_name, product?.name ?: "", product?.short_name ?: "", product?.group ?: "",
            product?.type_of ?: "", b.formula, b.units, b.stock, b.units_nc, b.units_nc_entry,
            b.slot_date_limit ?: "", expired, state.name, b.state >= states.size - 1, b.permanencia,
            sumOf(held, null) { it.units }, sumOf(held, null) { it.stock }, b.units_nc, b.slaughter_batches,
            held.map { path(it.location) }.distinct().joinToString(", "),
            if (b.last_location == 0) "" else path(b.last_location), b.last_expedition, b.units_exp, b.notes,
            b.price_storage, b.almac, b.manufacturing_order, b.company, b.customer, b.supplier, b.product)
        if (b.slot_date_limit == null) {
            // The app's model declares the field non-null but reads null as "no limit date"; the
            // constructor cannot take null, so it is set on the field directly.
            BatchJSON::class.java.getDeclaredField("slot_date_limit").apply { isAccessible = true }.set(json, null)
        }
        return json
    }

    private fun customerJson(c: SeedCustomer): CustomerJSON {
        val own = batches.filter { it.customer == c.customer }
        val ids = own.map { it.batch }.toSet()
        val held = batchLocations.filter { it.batch in ids }
        fun sum(g: String?, f: (BatchLocationJSON) -> Double) = sumOf(held, g, f)
        return CustomerJSON(
            c.customer, c.corporate_name, own.size, held.map { it.location }.distinct().size,
            sum(null) { it.units }, sum(null) { it.stock }, sum("J") { it.units }, sum("J") { it.stock },
            sum("P") { it.units }, sum("P") { it.stock }, c.company,
            own.map { it.product }.distinct().sorted().joinToString(","))
    }

    private fun locationJson(l: SeedLocation): LocationJSON {
        val ids = subtree(l.location)
        val held = batchLocations.filter { it.location in ids }
        val heldBatches = held.map { it.batch }.distinct()
        val heldCustomers = heldBatches.mapNotNull { id -> batches.find { it.batch == id }?.customer }.distinct()
        fun sum(g: String?, f: (BatchLocationJSON) -> Double) = sumOf(held, g, f)
        return LocationJSON(
            l.location, l.reference, l.name, path(l.location), l.type_of, l.scrap, l.return_product,
            l.no_stock, l.active, l.localization, l.barcode, heldBatches.size, heldCustomers.size, l.father,
            sum(null) { it.units }, sum(null) { it.stock }, sum("J") { it.units }, sum("J") { it.stock },
            sum("P") { it.units }, sum("P") { it.stock }, l.company, l.centre, ids.joinToString(","))
    }

    private companion object {
        val random = SecureRandom()
    }
}

/** Runs the stub on port args[0], else system property ids.stub.port, else 8000, until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: System.getProperty("ids.stub.port")?.toInt() ?: 8000
    val stub = ApiStub().start(port)
    println(stub.url)
}
