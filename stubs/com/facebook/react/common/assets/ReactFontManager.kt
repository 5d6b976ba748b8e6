// Stand-in for React Native's font manager: it keeps the custom fonts added, by family.
package com.facebook.react.common.assets

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Typeface

object ReactFontManager {
  private val customTypefaces = mutableMapOf<String, Typeface>()

  fun getInstance() = this

  fun addCustomFont(context: Context, fontFamily: String, fontId: Int) {
    customTypefaces[fontFamily] = context.resources.getFont(fontId)
  }

  fun getTypeface(fontFamilyName: String, style: Int, assetManager: AssetManager): Typeface? =
      customTypefaces[fontFamilyName]?.let { Typeface.create(it, style) }
}
