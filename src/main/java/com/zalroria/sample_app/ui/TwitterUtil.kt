package com.zalroria.sample_app.ui

/**
 * The share target MainActivity keeps in twU; nothing in the app reads it yet.
 */
class TwitterUtil
