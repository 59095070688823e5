/*
 * Checks that PaginatedListIterator.listAllLazily keeps fetching pages, passing each response's
 * next token to the fetcher, until a page comes with no token. The map in listAll keys each page
 * by the token that asks for it, null asking for the first.
 */
package com.valdavio.jdbc.drivers.bigquery

import java.util.stream.Collectors
import kotlin.test.Test
import kotlin.test.assertEquals

class PaginatedListIteratorTest {
    /** Lists every item of pages keyed by the token that asks for them. */
    private fun listAll(pages: Map<String?, Pair<List<Int>?, String?>>): List<Int> =
        PaginatedListIterator.listAllLazily { token ->
            val (items, next) = pages.getValue(token)
            // A null items list stays null here, so the iterator itself must handle pages without
            // items.
            PaginatedResponse.fromAPIResponse({ items?.toMutableList() }, { next })
        }.collect(Collectors.toList())

    @Test
    fun `every page is read in turn`() {
        assertEquals(listOf(1, 2, 3, 4), listAll(mapOf(null to (listOf(1, 2) to "a"), "a" to (listOf(3) to "b"), "b" to (listOf(4) to null))))
    }

    @Test
    fun `empty pages and null lists that carry a token do not end the listing`() {
        // The empty first page and the null list on page a both carry a next token, so listing
        // goes on to page b.
        assertEquals(listOf(5), listAll(mapOf(null to (emptyList<Int>() to "a"), "a" to (null to "b"), "b" to (listOf(5) to null))))
        // A single page with neither items nor token gives an empty result.
        assertEquals(emptyList(), listAll(mapOf(null to (null to null))))
    }
}
