/*
 * Computes an in-place forward complex FFT. It first permutes re and im into bit-reversed order,
 * then runs butterfly passes whose span doubles each time, so both arrays must share one
 * power-of-two length.
 */
package tech.ellavan.audiomaster.engine

import kotlin.math.cos
import kotlin.math.sin

/** FFT radix-2 Cooley–Tukey pe loc, re[] și im[] au aceeași putere de 2. */
object Fft {

    fun transform(re: FloatArray, im: FloatArray) {
        val n = re.size
        require((n and (n - 1)) == 0) { "FFT size must be a power of two" }

        // reordonare pe biți inversați
        var j = 0
        // j holds the bit-reversed index of i, built by adding one from the top bit down; swapping
        // only when i < j moves each pair once, e.g. n = 8 swaps 1 and 4.
        for (i in 1 until n) {
            var bit = n shr 1
            while ((j and bit) != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j or bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }

        var len = 2
        while (len <= n) {
            // The negative angle gives the forward transform; cur steps through the len-th roots
            // of unity by repeated multiplication instead of calling cos and sin for each k.
            val ang = -2.0 * Math.PI / len
            val wRe = cos(ang).toFloat()
            val wIm = sin(ang).toFloat()
            var base = 0
            while (base < n) {
                var curRe = 1f
                var curIm = 0f
                val half = len / 2
                for (k in 0 until half) {
                    val uRe = re[base + k]
                    val uIm = im[base + k]
                    val vRe = re[base + k + half] * curRe - im[base + k + half] * curIm
                    val vIm = re[base + k + half] * curIm + im[base + k + half] * curRe
                    re[base + k] = uRe + vRe
                    im[base + k] = uIm + vIm
                    re[base + k + half] = uRe - vRe
                    im[base + k + half] = uIm - vIm
                    val nRe = curRe * wRe - curIm * wIm
                    curIm = curRe * wIm + curIm * wRe
                    curRe = nRe
                }
                base += len
            }
            len = len shl 1
        }
    }

    /**
     * Symmetric Hann window: zero at i = 0 and i = n-1, with a peak of 1 at the centre when n is
     * odd.
     */
    fun hann(n: Int): FloatArray = FloatArray(n) { i ->
        (0.5 - 0.5 * cos(2.0 * Math.PI * i / (n - 1))).toFloat()
    }
}
