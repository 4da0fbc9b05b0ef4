package com.telviren.haoli.widget

/** 4x2：今天 + 下一个有节日的日子（V2Render.bind4x2）。 */
class Widget4x2 : BaseWidget()
