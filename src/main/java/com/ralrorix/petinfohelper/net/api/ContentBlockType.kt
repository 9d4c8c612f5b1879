/*
 * Names the accepted values of a content block's type string.
 */
package com.ralrorix.petinfohelper.net.api

/**
 * 正文块类型常量。
 */
object ContentBlockType {
    const val HEADING = "heading"
    const val PARAGRAPH = "paragraph"
    const val IMAGE = "image"
}
