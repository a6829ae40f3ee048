/*
 * Holds the broker table built into the app, merges it with a list supplied by the server, and
 * tests brokers against search text or a connected broker. Both tests pass text through flat
 * first, which keeps only lower-case letters and digits, so case, spaces and punctuation are
 * ignored. matches accepts a substring, while coveredBy needs whole values to be equal.
 * mergeDirectory keys every entry by its upper-cased code, so local and remote spellings of the
 * same code land on one entry.
 */
package com.sellatia.trader.data

/**
 * Regions are plain strings and each broker stores these exact values, so any comparison against a
 * region depends on case and spelling.
 */
const val REGION_INDIA = "India"
const val REGION_MIDDLE_EAST = "Middle East"
const val REGION_UK = "UK"
const val REGION_GLOBAL = "Global"

/** The regions the directory groups brokers by. */
val BROKER_REGIONS = listOf(REGION_INDIA, REGION_MIDDLE_EAST, REGION_UK, REGION_GLOBAL)

/**
 * These short private names keep the table rows compact. Each one equals its public constant, so
 * the regions stored on brokers still match the entries of BROKER_REGIONS.
 */
private const val IN = REGION_INDIA
private const val ME = REGION_MIDDLE_EAST
private const val UK = REGION_UK
private const val GL = REGION_GLOBAL

// Brokers the app knows on its own: code, display name, aliases and regions.
val LOCAL_BROKERS: List<DirectoryBroker> = listOf(
    directoryBroker("ADMIRALS", "Admirals", listOf("admiral markets"), UK, ME, GL),
    directoryBroker("ALPARI", "Alpari", emptyList(), IN, GL),
    directoryBroker("AMARKETS", "AMarkets", emptyList(), GL),
    directoryBroker("ATFX", "ATFX", emptyList(), UK, ME),
    directoryBroker("AVATRADE", "AvaTrade", listOf("ava trade"), ME, GL),
    directoryBroker("AXI", "Axi", listOf("axitrader"), UK, ME, GL),
    directoryBroker("AXIORY", "Axiory", emptyList(), GL),
    directoryBroker("BEIRMAN", "Beirman Capital", listOf("beirmancapital", "beirman capital limited"), GL),
    directoryBroker("BLACKBULL", "BlackBull Markets", listOf("blackbull"), GL),
    directoryBroker("BLUEBERRY", "Blueberry Markets", listOf("blueberry"), GL),
    directoryBroker("CENTURY", "Century Financial", listOf("century"), ME),
    directoryBroker("CFI", "CFI Financial", listOf("cfi"), ME, UK),
    directoryBroker("DARWINEX", "Darwinex", emptyList(), UK),
    directoryBroker("DERIV", "Deriv", listOf("binary.com"), IN, GL),
    directoryBroker("DOOPRIME", "Doo Prime", listOf("doo"), GL),
    directoryBroker("EIGHTCAP", "Eightcap", emptyList(), UK, GL),
    directoryBroker("EQUITI", "Equiti", emptyList(), ME, UK),
    directoryBroker("ERRANTE", "Errante", emptyList(), GL),
    directoryBroker("EXNESS", "Exness", listOf("exness technologies", "exness technologies ltd"), IN, ME, GL),
    directoryBroker("FBS", "FBS", emptyList(), IN, GL),
    directoryBroker("FPMARKETS", "FP Markets", listOf("fpmarkets"), GL),
    directoryBroker("FUSION", "Fusion Markets", emptyList(), GL),
    directoryBroker("FXPRO", "FxPro", emptyList(), UK, GL),
    directoryBroker("FXTM", "FXTM", listOf("forextime"), IN, ME, GL),
    directoryBroker("GOMARKETS", "GO Markets", listOf("gomarkets"), GL),
    directoryBroker("HANTEC", "Hantec Markets", listOf("hantec"), UK, ME),
    directoryBroker("HEADWAY", "Headway", emptyList(), IN),
    directoryBroker("HFM", "HFM", listOf("hotforex", "hf markets"), IN, ME, GL),
    directoryBroker("ICMARKETS", "IC Markets", listOf("icmarkets", "international capital markets"), IN, GL),
    directoryBroker("INSTAFOREX", "InstaForex", emptyList(), IN, GL),
    directoryBroker("IRONFX", "IronFX", emptyList(), GL),
    directoryBroker("JUSTMARKETS", "JustMarkets", listOf("justforex"), IN, GL),
    directoryBroker("LITEFINANCE", "LiteFinance", listOf("liteforex"), IN, GL),
    directoryBroker("MAJESTYFX", "MajestyFX Ltd", listOf("majesty fx", "majestyfx"), GL),
    directoryBroker("METAQUOTES", "MetaQuotes (built-in demo)", listOf("metaquotes software", "demo"), GL),
    directoryBroker("MULTIBANK", "MultiBank Group", listOf("multibank"), ME),
    directoryBroker("NORDFX", "NordFX", emptyList(), IN, GL),
    directoryBroker("OCTA", "Octa", listOf("octafx", "octa fx", "octa markets"), IN, GL),
    directoryBroker("ORBEX", "Orbex", emptyList(), ME),
    directoryBroker("PEPPERSTONE", "Pepperstone", emptyList(), UK, ME, GL),
    directoryBroker("PUPRIME", "PU Prime", listOf("puprime"), GL),
    directoryBroker("RICHRISE", "Richrise Global", listOf("richrise", "richrise global limited"), GL),
    directoryBroker("ROBOFOREX", "RoboForex", emptyList(), IN, GL),
    directoryBroker("SCOPE", "Scope Markets", listOf("scope"), ME),
    directoryBroker("SKILLING", "Skilling", emptyList(), GL),
    directoryBroker("SWISSQUOTE", "Swissquote", emptyList(), UK, ME),
    directoryBroker("TAUREX", "Taurex", emptyList(), ME),
    directoryBroker("TENEX", "Tenex Markets", listOf("tenex", "tenex markets ltd"), GL),
    directoryBroker("THINKMARKETS", "ThinkMarkets", listOf("think markets"), UK, GL),
    directoryBroker("TICKMILL", "Tickmill", emptyList(), IN, ME, UK),
    directoryBroker("TMGM", "TMGM", emptyList(), GL),
    directoryBroker("ULTIMA", "Ultima Markets", emptyList(), GL),
    directoryBroker("VALETAX", "Valetax", emptyList(), IN),
    directoryBroker("VANTAGE", "Vantage", listOf("vantage markets", "vantagefx"), IN, ME, UK, GL),
    directoryBroker("WELTRADE", "Weltrade", emptyList(), IN),
    directoryBroker("WINDSOR", "Windsor Brokers", listOf("windsor"), ME),
    directoryBroker("XM", "XM", listOf("xm global", "trading point"), IN, ME, GL),
    directoryBroker("ZEROMARKETS", "Zero Markets", listOf("zero"), GL),
)

/**
 * Builds one table row. The fourth constructor field is always an empty list, and the vararg
 * regions keep their written order: (UK, ME, GL) becomes ["UK", "Middle East", "Global"].
 */
private fun directoryBroker(
    code: String,
    name: String,
    aliases: List<String>,
    vararg regions: String
) = DirectoryBroker(code, name, aliases, emptyList(), regions.toList())

/** Lower-case letters and digits only, for loose comparison. */
private fun flat(value: String) = value.lowercase().filter { it.isLetterOrDigit() }

/**
 * Merges the server's directory with [local]: a remote entry replaces the local one
 * with the same code, keeping the local aliases and regions. Sorted by name.
 */
fun mergeDirectory(remote: List<DirectoryBroker>?, local: List<DirectoryBroker> = LOCAL_BROKERS): List<DirectoryBroker> {
    val byCode = LinkedHashMap<String, DirectoryBroker>()
    // Local entries go in first, keyed by upper-cased code, and a repeated local code keeps the
    // later row. The positional copy empties the fourth field and leaves regions as they were.
    for (b in local) byCode[b.code.uppercase()] = b.copy(b.code, b.name, b.aliases, emptyList())
    // A null remote list leaves only the local entries.
    for (b in remote ?: emptyList()) {
        val key = b.code.uppercase()
        // When a remote code is already present, the remote entry replaces the local row but takes
        // aliases and regions from the merge below. A code not yet present is added unchanged.
        byCode[key] = byCode[key]?.let {
            // Remote aliases come first, then local ones, and duplicates are dropped. A remote
            // "axi" entry with ["axi corp"] over local AXI gives ["axi corp", "axitrader"] and
            // keeps the regions UK, Middle East and Global.
            b.copy(aliases = (b.aliases + it.aliases).distinct(), regions = it.regions)
        } ?: b
    }
    // Lower-casing makes the order ignore case. The sort is stable, so equal names keep map order:
    // local codes first, in their original slots even when replaced, then new remote codes.
    return byCode.values.sortedBy { it.name.lowercase() }
}

/** Case-insensitive name/alias match, ignoring spaces and punctuation. */
fun DirectoryBroker.matches(query: String): Boolean {
    // The query and every field are flattened the same way, so "IC-Markets" becomes "icmarkets"
    // and is found inside the name "IC Markets".
    val needle = flat(query)
    // A blank or punctuation-only query matches every broker.
    if (needle.isEmpty()) return true
    // These are substring tests, so a partial query such as "pepper" matches Pepperstone.
    return flat(name).contains(needle) || flat(code).contains(needle) ||
        aliases.any { flat(it).contains(needle) }
}

/** Whether [broker] names the same firm as this entry, by code, name or alias. */
fun DirectoryBroker.coveredBy(broker: ConnectBroker): Boolean {
    // Unlike matches, this needs whole flattened values to be equal, so a partial name never
    // counts.
    val theirs = flat(broker.code)
    if (theirs == flat(code) || flat(broker.name) == flat(name)) return true
    // An alias may equal either the other broker's code or its name. A broker named "Hot Forex"
    // flattens to "hotforex", which equals an HFM alias, so HFM covers it.
    return aliases.any { flat(it) == theirs || flat(it) == flat(broker.name) }
}

/** A broker code made from a custom name: upper-case letters and digits, at most 40. */
fun customBrokerCode(name: String) =
    name.uppercase().filter { it.isLetterOrDigit() }.take(40)
