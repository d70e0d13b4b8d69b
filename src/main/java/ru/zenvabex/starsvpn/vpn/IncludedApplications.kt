/*
 * Inserts an IncludedApplications line into a tunnel config text so that only the given app
 * packages use the tunnel. The text comes back unchanged for an empty set, for a config that
 * already names Included or Excluded applications anywhere, and for one with no [Interface]
 * section. Otherwise the line goes after the last non-blank line of the first [Interface] section,
 * whose end indexOfFirstAfter finds.
 */
package ru.zenvabex.starsvpn.vpn

// Adds an IncludedApplications rule at the end of the [Interface] section,
// unless the config already restricts applications.
internal fun String.withIncludedApplications(
    applications: Set<String>,
): String {
    // An empty set returns the config unchanged.
    if (applications.isEmpty()) return this
    val hasAppRestrictions = lineSequence().any { rawLine ->
        val key = rawLine.substringBefore("=").trim()
        key.equals("IncludedApplications", ignoreCase = true) ||
            key.equals("ExcludedApplications", ignoreCase = true)
    }
    // An existing Included or Excluded rule is left as it is.
    if (hasAppRestrictions) return this

    val lines = lines().toMutableList()
    // Only the first [Interface] header counts, compared case-insensitively after trimming.
    val interfaceIndex = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
    if (interfaceIndex < 0) return this

    val sectionEnd = lines.indexOfFirstAfter(interfaceIndex + 1) { line ->
        val trimmed = line.trim()
        trimmed.startsWith("[") && !trimmed.equals("[Interface]", ignoreCase = true)
    }.let { nextSectionIndex ->
        if (nextSectionIndex >= 0) {
            var index = nextSectionIndex
            // This steps back over blank lines so the rule follows the last interface line. For
            // example, with [Interface], Address, a blank line and then [Peer], the rule is
            // inserted at index 2.
            while (index > interfaceIndex + 1 && lines[index - 1].isBlank()) {
                index--
            }
            index
        } else {
            // With no later section, the rule is appended as the last line.
            lines.size
        }
    }
    // Sorting keeps the output stable: {b.app, a.app} gives "IncludedApplications = a.app, b.app".
    lines.add(sectionEnd, "IncludedApplications = ${applications.sorted().joinToString(", ")}")
    // Lines are rejoined with "\n" whatever line endings the input used.
    return lines.joinToString("\n")
}

private fun List<String>.indexOfFirstAfter(
    startIndex: Int,
    predicate: (String) -> Boolean,
): Int {
    // Returns -1 when nothing matches, including when startIndex is at or past the end.
    for (index in startIndex until size) {
        if (predicate(this[index])) return index
    }
    return -1
}
