package com.valdavio.jdbc.drivers.bigquery

import java.util.function.Supplier

interface PaginatedResponse<T> {
    val paginatedList: MutableList<T>?
    val nextPageToken: String?

    companion object {
        /** Builds a java interface wrapping two given suppliers which are used
         * to implement the corresponding interface methods.
         */
        fun <T> fromAPIResponse(
            pageListSupplier: Supplier<MutableList<T>?>,
            pageTokenSupplier: Supplier<String?>,
        ): PaginatedResponse<T> {
            // Suppliers are read on every property access, not once when built.
            return object : PaginatedResponse<T> {
                override val paginatedList: MutableList<T>?
                    get() = pageListSupplier.get()

                override val nextPageToken: String?
                    get() = pageTokenSupplier.get()
            }
        }
    }
}
