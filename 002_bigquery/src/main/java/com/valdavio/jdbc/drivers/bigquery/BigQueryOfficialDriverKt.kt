package com.valdavio.jdbc.drivers.bigquery

import mu.KotlinLogging

/**
 * File-level logger for this driver's file, not referenced by the code shown.
 */
private val logger = KotlinLogging.logger {  }
