/*
 * Computes an in-place discrete Fourier transform of real samples stored from index 1, with no
 * arrays allocated. realFft hands the array to realUnpack. realUnpack runs complexFft over the
 * samples read as interleaved real/imaginary pairs, then separates that result into the spectrum
 * of the real input. Sines and cosines come from a recurrence rather than a trig call per element.
 */
package de.bridalix.mobiletuner.spectrum;

/**
 * FFT class that calculates FFT based on the analyzed data
 * without the class having to constantly allocate and deallocate arrays.
 *
 */
class Fft
{
	/**
	 * In-place FFT of a single-dimension array of real numbers. The
	 * samples start at index 1.
	 * 
	 * @param data
	 *            An array of real input data
	 */
	static void realFft(double data[]) {
		// vectorSize is the sample count, so data.length must be a power of two plus one; for
		// example 32769 gives 32768 samples, transformed as 16384 complex pairs.
		realUnpack(data, data.length - 1, +1);
	}

	private static void complexFft(double data[], int vectorSize, int signum) {
		int vectorSizeD2 = 2 * vectorSize;
		// bit-reversal reordering
		for (int i = 1, j = 1; i < vectorSizeD2; i += 2) {
			if (j > i) {
				double temp = data[j];
				data[j] = data[i];
				data[i] = temp;

				temp = data[j + 1];
				data[j + 1] = data[i + 1];
				data[i + 1] = temp;
			}

			// j tracks the bit-reversed position of i: high set bits are cleared and the next
			// lower bit is set, which only works when vectorSize is a power of two.
			int m = vectorSizeD2 >> 1;
			while (m >= 2 && j > m) {
				j -= m;
				m >>= 1;
			}
			j += m;
		}

		double wtemp, wr, wpr, wpi, wi, theta;
		int istep;
		// Each pass doubles the butterfly span mmax; the twiddle (wr, wi) is advanced by rotating
		// through theta with wpr = cos(theta) - 1 and wpi, which keeps precision for small angles.
		for (int mmax = 2; vectorSizeD2 > mmax; mmax = istep) {
			istep = mmax << 1;
			theta = signum * (2 * Math.PI) / mmax;
			wtemp = Math.sin(0.5 * theta);
			wpr = -2.0 * wtemp * wtemp;
			wpi = Math.sin(theta);
			wr = 1.0;
			wi = 0.0;
			for (int m = 1; m < mmax; m += 2) {
				for (int i = m; i <= vectorSizeD2; i += istep) {
					int j = i + mmax;
					double tempr = wr * data[j] - wi * data[j + 1];
					double tempi = wr * data[j + 1] + wi * data[j];
					data[j] = data[i] - tempr;
					data[j + 1] = data[i + 1] - tempi;
					data[i] += tempr;
					data[i + 1] += tempi;
				}
				wr = (wtemp = wr) * wpr - wi * wpi + wr;
				wi = wi * wpr + wtemp * wpi + wi;
			}
		}
	}

	private static void realUnpack(double data[], int vectorSize, int signum) {
		double wtemp, wr, wpr, wpi, wi, theta, c2;
		int h1r, h1i, h2r, h2i, i;

		// Angle between neighbouring output bins; for 32768 samples it is pi / 16384.
		theta = Math.PI / (vectorSize >> 1);

		if (signum == 1) {
			c2 = -0.5;
			complexFft(data, vectorSize >> 1, 1);
		} else {
			c2 = 0.5;
			theta = -theta;
		}
		wtemp = Math.sin(0.5 * theta);
		wpr = -2.0 * wtemp * wtemp;
		wpi = Math.sin(theta);
		wr = 1.0 + wpr;
		wi = wpi;

		// Each step rebuilds bin i and its mirror bin together, so one sweep finishes both halves;
		// bin 0 and the Nyquist term are done afterwards.
		for (i = 2; i <= vectorSize >> 2; i++) {
			h1r = ((i << 1) - 1);
			h1i = h1r + 1;
			h2r = vectorSize + 3 - (i << 1);
			h2i = h2r + 1;
			double h1rData = 0.5 * (data[h1r] + data[h2r]);
			double h1iData = 0.5 * (data[h1i] - data[h2i]);
			double h2rData = -c2 * (data[h1i] + data[h2i]);
			double h2iData = c2 * (data[h1r] - data[h2r]);
			data[h1r] = h1rData + wr * h2rData - wi * h2iData;
			data[h1i] = h1iData + wr * h2iData + wi * h2rData;
			data[h2r] = h1rData - wr * h2rData + wi * h2iData;
			data[h2i] = -h1iData + wr * h2iData + wi * h2rData;

			wr = (wtemp = wr) * wpr - wi * wpi + wr;
			wi = wi * wpr + wtemp * wpi + wi;
		}

		if (signum == 1) {
			// DC and Nyquist terms are both real, so they share slots 1 and 2 as sum and
			// difference.
			double temp = data[1];
			data[1] = temp + data[2];
			data[2] = temp - data[2];
		} else {
			double temp = data[1];
			data[1] = 0.5 * (temp + data[2]);
			data[2] = 0.5 * (temp - data[2]);
			complexFft(data, vectorSize >> 1, -1);
		}
	}
}
