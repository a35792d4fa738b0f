/*
 * Estimates the pitch of recorded audio with the YIN method and reports it, frame by frame, to a
 * callback. One shared instance, built by createInstance, holds a 1024-float input window and a
 * 512-entry lag buffer. processStream loops reading from the stream, and each getPitch call runs
 * difference, cumulativeMeanNormalizedDifference, absoluteThreshold and parabolicInterpolation in
 * that order over the same two buffers. stop and resumeRecoding flip the shared running flag and
 * the stream's recording state, which ends or allows the loop.
 */
package com.melvodor.pentascore.sound;

public class Yin {
		
		/**
		 * Set only by createInstance; while it is null, processStream, stop and resumeRecoding do
		 * nothing and isRecording returns false.
		 */
		private static Yin _instance = null;
		
		/**
		 * Used by processStream to turn sample counts into seconds, separately from the sampleRate
		 * field that getPitch divides by.
		 */
		static final int SAMPLE_RATE = 22050;
		
	    private final double threshold;
	    private final float sampleRate;
	    
	    private final int bufferSize;
	    private final int overlapSize;
	    
	    /**
	     * Volatile so that a stop() from another thread is seen by the processStream loop, which
	     * checks it before each frame.
	     */
	    private volatile boolean running;
	    private final float[] inputBuffer;
	    /**
	     * Entry tau holds, for a lag of tau samples, first the squared difference and then the
	     * normalized difference; half the window size keeps j + tau inside inputBuffer.
	     */
	    private final float[] yinBuffer;
	    private IAudioFloatInputStream inputStream;

	    private Yin(float sampleRate, IAudioFloatInputStream _inputStream) {
	        // reasonable parameters.
	        this.threshold = 0.15;

	        this.sampleRate = sampleRate;

	        bufferSize = 1024;
	        overlapSize = bufferSize / 2;
	        
	        running = true;
	        inputBuffer = new float[bufferSize];
	        yinBuffer = new float[bufferSize / 2];
	        
	        inputStream = _inputStream;

	    }
	    
	    /**
	     * Later calls are ignored, so the first sample rate and stream stay in use.
	     */
	    public static void createInstance(float sampleRate, IAudioFloatInputStream _inputStream) {
	    	if (_instance == null) {
	    		_instance = new Yin(sampleRate, _inputStream);
	    	}
	    }

	    /**
	     * Sets yinBuffer[tau] to the sum over 512 positions j of (x[j] - x[j+tau])^2, so the
	     * largest index read is 511 + 511 = 1022; entry 0 stays 0.
	     */
	    private void difference() {
	        int j, tau;
	        float delta;

	        for (tau = 0; tau < yinBuffer.length; tau++) {
	            yinBuffer[tau] = 0;
	        }
	        for (tau = 1; tau < yinBuffer.length; tau++) {
	            for (j = 0; j < yinBuffer.length; j++) {
	                delta = inputBuffer[j] - inputBuffer[j + tau];
	                yinBuffer[tau] += delta * delta;
	            }
	        }
	    }

	    /**
	     * Computes d'(tau) = d(tau) * tau / sum of d(1..tau); e.g. d(1)=2 and d(2)=4 give
	     * runningSum 6 and d'(2) = 4*2/6 ≈ 1.33. Entries 0 and 1 are set to 1, so neither can fall
	     * below the threshold.
	     */
	    private void cumulativeMeanNormalizedDifference() {
	        int tau;
	        yinBuffer[0] = 1;
	        float runningSum = yinBuffer[1];
	        yinBuffer[1] = 1;
	        for (tau = 2; tau < yinBuffer.length; tau++) {
	            runningSum += yinBuffer[tau];
	            yinBuffer[tau] *= tau / runningSum;
	        }
	    }

	    /**
	     * Returns the first lag whose normalized value falls below threshold, moved right to the
	     * bottom of that dip, or -1 when no lag gets below it.
	     */
	    private int absoluteThreshold() {
	        int tau;
	        for (tau = 1; tau < yinBuffer.length; tau++) {
	            if (yinBuffer[tau] < threshold) {
	                // follow the dip down to its local minimum
	                while (tau + 1 < yinBuffer.length && yinBuffer[tau + 1] < yinBuffer[tau]) {
	                    tau++;
	                }
	                return tau;
	            }
	        }
	        // no pitch found
	        return -1;
	    }

	    /**
	     * Fits a parabola through the estimate and its two neighbours; e.g. s0=0.3, s1=0.1, s2=0.2
	     * gives tau + 0.5*(-0.1)/(-0.3) = tau + 0.167, a shift toward the lower neighbour. At an
	     * end of the buffer it returns whichever of the two available lags has the smaller value.
	     */
	    private float parabolicInterpolation(int tauEstimate) {
	        float betterTau;
	        int x0, x2;

	        if (tauEstimate < 1) {
	            x0 = tauEstimate;
	        } else {
	            x0 = tauEstimate - 1;
	        }
	        if (tauEstimate + 1 < yinBuffer.length) {
	            x2 = tauEstimate + 1;
	        } else {
	            x2 = tauEstimate;
	        }

	        // Special cases at the borders of the buffer
	        if (x0 == tauEstimate) {
	        	betterTau = (yinBuffer[tauEstimate] <= yinBuffer[x2]) ?
	                    tauEstimate :
	                    x2;
	        } else if (x2 == tauEstimate) {
	            betterTau = (yinBuffer[tauEstimate] <= yinBuffer[x0]) ?
	                    tauEstimate :
	                    x0;
	        } else {
	            float s0, s1, s2;
	            s0 = yinBuffer[x0];
	            s1 = yinBuffer[tauEstimate];
	            s2 = yinBuffer[x2];
	            // fit a 2nd degree polynomial
	            betterTau =  tauEstimate + 0.5f * (s2 - s0) / (2f * s1 - s2 - s0);
	        }

	        return betterTau;
	    }

	    /**
	     * Reads inputBuffer as processStream left it and returns sampleRate over the refined lag,
	     * e.g. 22050 / 50.0 = 441 Hz, or -1 when no dip was found.
	     */
	    private float getPitch() {

	        final float pitchInHertz;

	        // Step 2 and 3: calculate the difference and the cumulative mean normalized difference
	        // As long as the sums are kept, the difference could be calculated from those.
	        difference();
	        cumulativeMeanNormalizedDifference();

	        // Step 4 in the paper: search through the normalized cumulative mean array for dips under the absolute threshold
	        int tauEstimate = absoluteThreshold();

	        if (tauEstimate != -1) {
	            final float betterTau;
	            // Step 5 of the algorithm:
	            // Second pass
	            // The 'raw' tau estimate is adapted to the 'best' tau value
	            // by taking
	            // the neighboring samples into account.
	            betterTau = parabolicInterpolation(tauEstimate);
	            pitchInHertz = sampleRate / betterTau;
	        } else {
	            pitchInHertz = -1;
	        }

	        return pitchInHertz;
	    }

	    /**
	     * Blocks, reading 1024-float windows that advance by 512 floats, until read returns -1 or
	     * running is cleared; each window's pitch, including -1, goes to the handler with its time
	     * in seconds.
	     */
	    public static void processStream(DetectedPitchHandler detectedPitchHandler) throws SoundException {
	    	if (_instance != null && _instance.inputStream.isRecording()) {
		        double frameSize = 2;
		        double frameRate = SAMPLE_RATE;
	
		        if (detectedPitchHandler == null) {
		        	detectedPitchHandler = PRINT_DETECTED_PITCH_HANDLER;
		        }
		        
		        // converts the number of processed samples into seconds
	  	        final float timeCalculationDivider = (float) (frameSize * frameRate / 2);
		        // With frameSize 2 the divider equals 22050, so the first report comes at 1024 /
		        // 22050 ≈ 0.046 s and each later one about 0.023 s after.
		        long floatsProcessed = 0;
		        int bufferStepSize = _instance.bufferSize - _instance.overlapSize;
		        boolean hasMoreBytes = (_instance.inputStream.read(_instance.inputBuffer, 0, _instance.bufferSize) != -1);
		        floatsProcessed += _instance.inputBuffer.length;
		        while (hasMoreBytes && _instance.running) {
		        	float pitch = _instance.getPitch();
		        	float time = floatsProcessed / timeCalculationDivider;

		        	detectedPitchHandler.handleDetectedPitch(time, pitch);
		        	
		        	int i;
		        	// Moves the newer half of the window to the front so the next read only has to
		        	// fill the back half.
		        	for (i = 0 ; i < bufferStepSize ; i++) {
		        		_instance.inputBuffer[i] = _instance.inputBuffer[_instance.overlapSize + i];
		        	}
		        	hasMoreBytes = (_instance.inputStream.read(_instance.inputBuffer, _instance.overlapSize, bufferStepSize) != -1);
		        	floatsProcessed += bufferStepSize;
		        }
	    	}
	    }

	    public static void stop() {
	    	if (_instance != null && _instance.inputStream != null) {
		    	_instance.running = false;
		        _instance.inputStream.stopRecoding();
	    	}
	    }
	    
	    public static boolean isRecording() {
	    	return _instance != null? (_instance.inputStream != null? _instance.inputStream.isRecording() : false) : false;
	    }
	    
	    /**
	     * Only sets the flag; a processStream loop that has already returned must be called again.
	     */
	    public static void resumeRecoding() {
	    	if (_instance != null && _instance.inputStream != null) {
		    	_instance.running = true;
		    	_instance.inputStream.resumeRecoding();
	    	}
	    }
	    
	    /**
	     * Used when processStream gets a null handler; it discards every result.
	     */
	    public static DetectedPitchHandler PRINT_DETECTED_PITCH_HANDLER =
	            new DetectedPitchHandler() {
	                public void handleDetectedPitch(float time, float pitch) {
	                }
	            };

}
