package com.telviren.haoli.widget

/** 2x2：今天的节日（V2Render.bind2x2）。 */
class Widget2x2 : BaseWidget()
