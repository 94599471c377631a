/*
 * Holds one shared JsonMapper with default settings, used for parsing and writing JSON.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper

object Json {
    val mapper: JsonMapper = JsonMapper.builder().build()
}
