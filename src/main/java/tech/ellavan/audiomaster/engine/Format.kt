package tech.ellavan.audiomaster.engine

/** The engine's fixed format: 48 kHz, blocks of FRAMES stereo frames (FRAMES * 2 floats). */
const val SR = 48000
const val FRAMES = 480
