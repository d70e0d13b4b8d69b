// Stand-in for AmneziaWG's config parser: reads the sections and their `Key = value` lines and
// keeps them, so that a run can see what reached the tunnel.
package org.amnezia.awg.config

import java.io.InputStream

class Config private constructor(val sections: List<Pair<String, Map<String, String>>>) {
    companion object {
        @JvmStatic
        fun parse(stream: InputStream): Config {
            val sections = mutableListOf<Pair<String, MutableMap<String, String>>>()
            // Bad lines and a missing [Interface] throw IllegalArgumentException here, where the
            // library's parse throws BadConfigException and also rejects unknown keys.
            stream.bufferedReader().lineSequence().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
                when {
                    line.startsWith("[") && line.endsWith("]") -> sections += line.substring(1, line.length - 1) to mutableMapOf()
                    sections.isNotEmpty() && line.substringBefore('=', "").isNotBlank() ->
                        sections.last().second[line.substringBefore('=').trim()] = line.substringAfter('=').trim()
                    else -> throw IllegalArgumentException("Bad config line: $line")
                }
            }
            require(sections.any { it.first.equals("Interface", ignoreCase = true) }) { "Config has no [Interface] section" }
            return Config(sections)
        }
    }
}
