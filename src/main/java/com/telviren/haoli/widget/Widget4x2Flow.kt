package com.telviren.haoli.widget

/** 4x2 时间线（V2Flow.bind）。 */
class Widget4x2Flow : BaseWidget()
