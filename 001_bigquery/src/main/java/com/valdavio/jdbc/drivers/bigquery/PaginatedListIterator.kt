package com.valdavio.jdbc.drivers.bigquery

import java.util.Spliterator
import java.util.Spliterators
import java.util.function.Function
import java.util.stream.Stream
import java.util.stream.StreamSupport

/**
 * Reads pages on demand through the function, given null for the first page and each following
 * token after that.
 */
class PaginatedListIterator<T>(
    private val pageTokenToPaginatedResponseFn: Function<String?, PaginatedResponse<T>>,
) : MutableIterator<T> {
    companion object {
        /** This method returns a stream which does lazy loading from a pageTokenToPaginatedResponseFn. */
        fun <T> listAllLazily(pageTokenToPaginatedResponseFn: Function<String?, PaginatedResponse<T>>): Stream<T> {
            // DISTINCT is declared without any check that items really are distinct.
            return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(
                    PaginatedListIterator(pageTokenToPaginatedResponseFn),
                    Spliterator.DISTINCT
                ),
                false
            )
        }
    }

    private var nextPage: String?
    private var currIterator: Iterator<T>

    init {
        // The first page is fetched when the iterator is built, not at the first hasNext.
        val firstResponse = pageTokenToPaginatedResponseFn.apply(null)
        nextPage = firstResponse.nextPageToken
        // A null page list is treated as an empty page.
        currIterator = (firstResponse.paginatedList ?: emptyList()).iterator()
    }

    override fun hasNext(): Boolean {
        if (currIterator.hasNext()) {
            return true
        }

        // No more items to iterate over and no next page to retrieve so complete
        if (nextPage == null) {
            return false
        }

        val response = pageTokenToPaginatedResponseFn.apply(nextPage)
        nextPage = response.nextPageToken
        currIterator = (response.paginatedList ?: emptyList()).iterator()

        // The next page may itself be empty, need to double check: then the page after it is read
        return currIterator.hasNext() || hasNext()
    }

    /**
     * Does not fetch pages itself; call hasNext first, otherwise NoSuchElementException can come
     * at a page boundary.
     */
    override fun next(): T {
        return currIterator.next()
    }

    override fun remove() {
        throw UnsupportedOperationException()
    }
}
