/*
 * Parses all of a screen block's templates at construction, so any bad template throws
 * ScreenTemplateException and no object is made.
 */
package com.drademex.app.executor

/* A `screen:` block with its templates parsed. */
internal class ScreenChecks @Throws(ScreenTemplateException::class) constructor(config: ScreenConfig) {
    val match = ScreenTemplate.parse(config.match)
    val extract = config.extract.map { ScreenTemplate.parse(it) }
    val ifShown = config.ifShown.map { ScreenTemplate.parse(it) }
    val rows = config.rows.mapValues { ScreenTemplate.parse(it.value) }
}
