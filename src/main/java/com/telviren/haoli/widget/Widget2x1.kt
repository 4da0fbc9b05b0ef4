package com.telviren.haoli.widget

/** 2x1 薄条（V2Render.bind2x1）。 */
class Widget2x1 : BaseWidget()
