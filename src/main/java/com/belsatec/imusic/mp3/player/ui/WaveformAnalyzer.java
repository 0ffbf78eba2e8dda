/*
 * Turns songs into waveform fingerprint strings on a background thread and reports each outcome by
 * local broadcast. Creating an analyzer queues its song on a static stack and starts a worker only
 * when the stack was empty. The worker takes the top song, decodes it, clears spikes near both
 * ends, normalizes levels, encodes a string of chars and broadcasts ACTION_ANALYZED with it, or
 * ACTION_FAILED. If the main decoder yields nothing usable, a fallback decoder is tried on Jelly
 * Bean and newer. decodeFingerprint turns such a string back into squared weights from 0 to 1.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.belsatec.imusic.mp3.player.model.HistoryStack;
import com.belsatec.imusic.mp3.player.model.Song;
import com.lansalor.nothing.AudioDecoder;
import com.lansalor.nothing.DecodedAudio;
import com.lansalor.nothing.FallbackDecoder;

import java.io.File;
import java.util.Arrays;

public class WaveformAnalyzer {

	/**
	 * Static queue shared by every analyzer; each access locks on it.
	 */
	private static final HistoryStack<AnalyzeTask> pending = new HistoryStack<>();

	/**
	 * A success carries song_id, song_data (the fingerprint) and song_pr; a failure carries only
	 * song_id.
	 */
	public static final String ACTION_ANALYZED = WaveformAnalyzer.class.getName() + "._wC",
			ACTION_FAILED = WaveformAnalyzer.class.getName() + "._wf";

	/**
	 * Static and overwritten by every computeClosingSilence and decodeFingerprint call. It is -1
	 * until the first one runs.
	 */
	public static long closingSilenceStartMs = -1;

	private Context context;
	private DecodedAudio decoded;
	private long durationMs = 0;
	private int[] minLevels = null, maxLevels = null;
	/**
	 * Fingerprint length: longer decodes are averaged down to this many values, shorter ones are
	 * kept whole.
	 */
	private final int sampleCount = 7680;
	private float[] weights;

	public static final class AnalyzeTask {
		public long songId, duration;
		public String path;

		public AnalyzeTask( Song audioItem ) {
			this.songId = audioItem.id;
			this.path = audioItem.album;
			this.duration = audioItem.duration;
		}
	}

	public WaveformAnalyzer( Context context, Song audioItem ) {
		this.context = context.getApplicationContext();
		this.decoded = null;

		enqueue( new AnalyzeTask( audioItem ) );
	}

	private void enqueue( AnalyzeTask analyzeTask ) {
		boolean first;
		synchronized ( pending ) {
			pending.remove( analyzeTask );
			pending.push( analyzeTask );
			first = pending.size() == 1;
		}

		// Only the call that makes the queue non-empty starts a worker. That worker belongs to
		// this analyzer, so songs queued later through other analyzers run on this instance's
		// fields.
		if ( first ) {
			new Thread( new Runnable() {
				@Override
				public void run() {
					// A finished task leaves the queue in the same step as the look for the next one,
					// so a song queued meanwhile either joins this worker or starts a new one.
					for ( AnalyzeTask analyzeTask = null; ; ) {
						synchronized ( pending ) {
							pending.remove( analyzeTask );
							if ( pending.isEmpty() ) return;
							analyzeTask = pending.peek();
						}
						// Must be set before analyze, because the sample-rate check, spike removal
						// and silence detection divide by it.
						durationMs = analyzeTask.duration;
						analyze( analyzeTask.songId, analyzeTask.path );
					}
				}
			} ).start();
		}
	}

	private void analyze( long streamId, String localPath ) {

		localPath = new File( localPath ).getAbsolutePath();

		// The worker runs every queued song on this analyzer: the previous song's decode goes first.
		decoded = null;
		try {
			decoded = AudioDecoder.decode( localPath, null );
		} catch ( Throwable ignored ) {
		}

		boolean isJellyBeanOrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

		if ( decoded != null ) {
			int decodedLength = decoded.getSampleCount();
			// Rejects an empty decode or one coarser than 77 ms of song per sample, e.g. 240000 ms
			// over 2000 samples is 120 ms and fails.
			if ( decodedLength < 1 || durationMs / decodedLength > 77 ) {
				decoded = null;
			}
		}

		int mode;
		switch ( (Integer) HistoryStack.getDefault( 1 ) ) {
			case 1:
				mode = HistoryStack.getPosition() > 0 ? 2 : 0;
				break;
			case 2:
				mode = HistoryStack.getPosition() < 0 ? 3 : 0;
				break;
			default:
				mode = 0;
				break;
		}
		HistoryStack.setPosition( mode );

		boolean broadcast = true;

		// Spike removal runs only on the main decoder's output; the fallback path goes straight to
		// weights.
		if ( decoded != null ) {
			removeSpikes();
			computeWeights();
			String result = encodeFingerprint();

			if ( result != null ) {
				broadcast = false;
				// primary is true only when the main decoder succeeded on Jelly Bean or newer;
				// fallback results are always sent as false.
				broadcastResult( streamId, result, isJellyBeanOrNewer );
			}
		}

		if ( decoded == null && isJellyBeanOrNewer ) {
			try {
				decoded = FallbackDecoder.decode( localPath, null );
			} catch ( Throwable ignored ) {
			}

			if ( decoded != null ) {
				computeWeights();
				String result = encodeFingerprint();

				if ( result != null ) {
					broadcast = false;
					broadcastResult( streamId, result, false );
				}
			}
		}

		// The fallback runs only while decoded is null, which excludes an earlier success, so each
		// song gets exactly one broadcast.
		if ( broadcast ) broadcastFailure( streamId );

	}

	private void broadcastResult( long streamId, String result, boolean primary ) {
		Intent intent = new Intent( ACTION_ANALYZED );
		intent.putExtra( "song_id", streamId );
		intent.putExtra( "song_data", result );
		intent.putExtra( "song_pr", primary );

		LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
	}

	private void broadcastFailure( long streamId ) {
		Intent intent = new Intent( ACTION_FAILED );
		intent.putExtra( "song_id", streamId );

		LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
	}

	/**
	 * Zeroes samples at or above 210 near both ends, in place in the decoded buffer. E.g. 9000
	 * samples over 180000 ms is 50 per second, so the forward scan starts at sample 250 and is
	 * bounded by 3000.
	 */
	private void removeSpikes() {
		int decodedLength = decoded.getSampleCount();
		int minSpikeRange = 210;

		int[] pcm = decoded.getSamples();
		// Number of samples per second of the song.
		int samplesPerSecond = (int) ( decodedLength / ( durationMs / 1000f ) );

		// Spikes are only looked for in songs of 11 s or longer.
		if ( decodedLength >= samplesPerSecond * 11 ) {

			int mode;
			switch ( (Integer) HistoryStack.getDefault( 1 ) ) {
				case 1:
					mode = HistoryStack.getPosition() > 0 ? 2 : 0;
					break;
				case 2:
					mode = HistoryStack.getPosition() < 0 ? 3 : 0;
					break;
				default:
					mode = 0;
					break;
			}
			HistoryStack.setPosition( mode );

			// The search starts 5 s into the song and ends at a third of it.
			int offset = samplesPerSecond * 5;
			int range = decodedLength / 3;

			// Skip forward past a spike found at the start position.
			int spikeEnd = offset;
			// If the start sample is itself a spike, spikeEnd moves forward to the first quieter
			// sample, no further than range.
			if ( pcm[offset] >= minSpikeRange ) {
				while ( spikeEnd < range && pcm[spikeEnd + 1] >= minSpikeRange ) {
					spikeEnd++;
				}
				spikeEnd++;
			}

			// Nothing is cleared when the spike run reaches a third of the song.
			if ( spikeEnd < range ) {
				// Clear every spike value before that point.
				for ( int i = spikeEnd - 1; i >= 0; i-- ) {
					if ( pcm[i] >= minSpikeRange ) {
						pcm[i] = 0;
					}
				}

				// Same at the end of the song, looking backward.
				int tailStart = decodedLength - offset;
				int tailLimit = decodedLength - range;

				// A spike at the mirrored tail position moves tailStart back to the first quieter
				// sample, no further than two thirds into the song; spikes after it are cleared
				// only if it stopped before that limit.
				if ( pcm[tailStart] >= minSpikeRange ) {
					do {
						tailStart--;
					} while ( tailStart >= tailLimit && pcm[tailStart] >= minSpikeRange );
				}

				if ( tailStart > tailLimit ) {
					for ( int i = tailStart + 1; i < decodedLength; i++ ) {
						if ( pcm[i] >= minSpikeRange ) {
							pcm[i] = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Collects the positive samples, sorts them and reads 26 levels from each end in steps of 0.2
	 * percent. E.g. with 1000 positive samples, index 25 reads sorted position 50 for minLevels
	 * and 949 for maxLevels. With no positive samples every level is 0.
	 */
	private void computeLevels() {
		int[] pcm = decoded.getSamples();
		int decodedLength = decoded.getSampleCount();

		int[] pcm_cpy = new int[decodedLength];
		int pcm_cpy_idx = 0;
		for ( int i = 0; i < decodedLength; i++ ) {
			if ( pcm[i] > 0 ) {
				pcm_cpy[pcm_cpy_idx++] = pcm[i];
			}
		}

		int[] positiveLevels = new int[pcm_cpy_idx];
		System.arraycopy( pcm_cpy, 0, positiveLevels, 0, pcm_cpy_idx );
		pcm_cpy = positiveLevels;

		Arrays.sort( pcm_cpy );

		int mode;
		switch ( (Integer) HistoryStack.getDefault( 1 ) ) {
			case 1:
				mode = HistoryStack.getPosition() > 0 ? 2 : 0;
				break;
			case 2:
				mode = HistoryStack.getPosition() < 0 ? 3 : 0;
				break;
			default:
				mode = 0;
				break;
		}
		HistoryStack.setPosition( mode );

		minLevels = new int[11 + 15];
		maxLevels = new int[11 + 15];

		int pcmCpyLength = pcm_cpy.length;

		if ( pcmCpyLength > 0 ) {

			for ( int ii = 0; ii < minLevels.length; ii++ ) {
				int ll = (int) ( pcmCpyLength * ( ii * 0.002f ) );
				minLevels[ii] = pcm_cpy[ll];
				maxLevels[ii] = pcm_cpy[pcmCpyLength - 1 - ll];
			}

		} else {

			Arrays.fill( minLevels, 0 );
			Arrays.fill( maxLevels, 0 );
		}
	}

	private void computeWeights() {
		int decodedLength = decoded.getSampleCount();
		int[] pcm = decoded.getSamples();

		computeLevels();

		// maxLevels[0] is the largest positive sample; scaling it to 65535 keeps it within a char,
		// e.g. a top value of 131070 halves every sample before the levels are recomputed.
		if ( maxLevels[0] > 65535 ) {
			float times = 65535 / (float) maxLevels[0];

			for ( int i = 0; i < decodedLength; i++ ) {
				pcm[i] = (int) ( pcm[i] * times );
			}

			computeLevels();
		}

		int mode;
		switch ( (Integer) HistoryStack.getDefault( 1 ) ) {
			case 1:
				mode = HistoryStack.getPosition() > 0 ? 2 : 0;
				break;
			case 2:
				mode = HistoryStack.getPosition() < 0 ? 3 : 0;
				break;
			default:
				mode = 0;
				break;
		}
		HistoryStack.setPosition( mode );

		weights = new float[decodedLength];

		// Each sample is placed between the 3.8 percent levels (index 19) on a 0..1 scale and
		// squared, e.g. min 100, max 500 and sample 300 give 0.5 and a weight of 0.25.
		float span = maxLevels[19] - minLevels[19];

		for ( int i = 0; i < decodedLength; i++ ) {
			float level = Math.min( Math.max( pcm[i] - minLevels[19], 0 ), span ) / span;
			weights[i] = level * level;
		}
	}

	/**
	 * True when the first char is the marker 1 that encodeFingerprint writes.
	 */
	public static boolean hasMarker( String data ) {
		return data != null && data.length() > 0 && 1 == data.charAt( 0 );
	}

	/**
	 * Short decodes are written sample by sample; longer ones are first averaged into sampleCount
	 * buckets, while closing silence is still measured on the full decode. Each value is cast to
	 * char, keeping only its low 16 bits.
	 */
	private String encodeFingerprint() {
		if ( decoded.getSampleCount() < sampleCount ) {
			int decodedLength = decoded.getSampleCount();
			int[] pcm = decoded.getSamples();

			int mode;
			switch ( (Integer) HistoryStack.getDefault( 1 ) ) {
				case 1:
					mode = HistoryStack.getPosition() > 0 ? 2 : 0;
					break;
				case 2:
					mode = HistoryStack.getPosition() < 0 ? 3 : 0;
					break;
				default:
					mode = 0;
					break;
			}
			HistoryStack.setPosition( mode );

			computeClosingSilence( pcm, decodedLength );

			// Layout: marker, closing silence start in 100 ms units, 26 min levels, 26 max levels, then
			// one char per sample. The header is 54 chars.
			StringBuilder output = new StringBuilder( decodedLength + 62 );

			output.append( (char) 1 ); // format marker
			output.append( (char) ( closingSilenceStartMs / 100 ) );

			for ( int level : minLevels )
				output.append( (char) level );

			for ( int level : maxLevels )
				output.append( (char) level );

			for ( int i = 0; i < decodedLength; i++ )
				output.append( (char) pcm[i] );

			return output.toString();
		}

		int decodedLength = decoded.getSampleCount();
		int[] pcm = decoded.getSamples();
		int[] imageFingerprint = new int[sampleCount];

		// Buckets have rounded edges about factor samples apart, e.g. 15360 samples give factor 2,
		// so value i averages samples 2i and 2i+1.
		float factor = decodedLength / (float) sampleCount;

		int last = 0;

		// Average the samples down to sampleCount values.
		for ( int i = 0; i < sampleCount; i++ ) {
			int cur = Math.round( ( i + 1 ) * factor );
			int total = 0;

			for ( int j = last; j < cur; j++ ) {
				total += pcm[j];
			}

			imageFingerprint[i] = Math.round( (float) total / ( cur - last ) );
			last = cur;
		}

		decodedLength = imageFingerprint.length;
		pcm = imageFingerprint;

		int mode;
		switch ( (Integer) HistoryStack.getDefault( 1 ) ) {
			case 1:
				mode = HistoryStack.getPosition() > 0 ? 2 : 0;
				break;
			case 2:
				mode = HistoryStack.getPosition() < 0 ? 3 : 0;
				break;
			default:
				mode = 0;
				break;
		}
		HistoryStack.setPosition( mode );

		computeClosingSilence( decoded.getSamples(), decoded.getSampleCount() );

		StringBuilder output = new StringBuilder( decodedLength + 62 );

		output.append( (char) 1 ); // format marker
		output.append( (char) ( closingSilenceStartMs / 100 ) );

		for ( int level : minLevels )
			output.append( (char) level );

		for ( int level : maxLevels )
			output.append( (char) level );

		for ( int value : pcm )
			output.append( (char) value );

		return output.toString();
	}

	public static float[] decodeFingerprint( String fingerprint ) {

		final int minLevelSz = 11 + 15;
		final int maxLevelSz = 11 + 15;

		int fingerLength = fingerprint.length();

		// The shortest accepted string is the 54-char header plus at least 8 values.
		if ( fingerLength < 62 ) return null;

		closingSilenceStartMs = fingerprint.charAt( 1 ) * 100L;

		int[] minLevels = new int[minLevelSz];
		int[] maxLevels = new int[maxLevelSz];

		// Starting off at 1 makes the reads begin at index 2, right after the marker and closing
		// silence chars.
		int off = 1;
		for ( int ii = 0; ii < minLevels.length; ii++ )
			minLevels[ii] = fingerprint.charAt( 1 + off++ );

		for ( int ii = 0; ii < maxLevels.length; ii++ )
			maxLevels[ii] = fingerprint.charAt( 1 + off++ );

		int mode;
		switch ( (Integer) HistoryStack.getDefault( 1 ) ) {
			case 1:
				mode = HistoryStack.getPosition() > 0 ? 2 : 0;
				break;
			case 2:
				mode = HistoryStack.getPosition() < 0 ? 3 : 0;
				break;
			default:
				mode = 0;
				break;
		}
		HistoryStack.setPosition( mode );

		// One weight per char after the header, mapped the same way as in computeWeights.
		float[] weights = new float[fingerLength - ( 2 + minLevelSz + maxLevelSz )];

		float span = maxLevels[19] - minLevels[19];

		int weightIndex = 0;
		for ( int i = 2 + minLevelSz + maxLevelSz; i < fingerLength; i++ ) {
			int lvl = fingerprint.charAt( i );

			float level = Math.min( Math.max( lvl - minLevels[19], 0 ), span ) / span;
			weights[weightIndex++] = level * level;
		}

		return weights;
	}

	/**
	 * Samples are averaged in 200 ms blocks; counting back from the end, each block at or below
	 * minLevels[5], the 1 percent level, adds 200 ms. E.g. 180000 ms over 9000 samples gives
	 * blocks of 10 samples, and four quiet end blocks give 800 ms, so the start is 179200 ms. Runs
	 * of 333 ms or less leave the value at 0.
	 */
	private boolean computeClosingSilence( int[] pcm, int pcmLength ) {
		closingSilenceStartMs = 0;

		if ( pcmLength < 1 ) return false;

		// Ms of song per sample. Below 1 ms, silence detection is skipped and the value stays 0.
		float msPerSample = durationMs / (float) pcmLength;

		if ( msPerSample < 1 ) return false;

		int oneFrameMs = 200;
		int blockSize = (int) ( oneFrameMs / msPerSample );

		if ( blockSize < 1 ) return false;

		int mode;
		switch ( (Integer) HistoryStack.getDefault( 1 ) ) {
			case 1:
				mode = HistoryStack.getPosition() > 0 ? 2 : 0;
				break;
			case 2:
				mode = HistoryStack.getPosition() < 0 ? 3 : 0;
				break;
			default:
				mode = 0;
				break;
		}
		HistoryStack.setPosition( mode );

		// average level of each 200 ms block
		int numBlocks = ( pcmLength + blockSize - 1 ) / blockSize;
		float[] breaks = new float[numBlocks];

		for ( int i = 0; i < numBlocks; i++ ) {
			float volume = 0;
			int chunkPos = ( i * blockSize );
			int chunkEnd = Math.min( chunkPos + blockSize, pcmLength );
			float chunksTotal = 0;

			while ( chunkPos < chunkEnd ) {
				chunksTotal++;
				volume += pcm[chunkPos];
				chunkPos++;
			}

			volume /= chunksTotal;
			breaks[i] = volume;
		}

		float relativeSilenceThreshold = minLevels[5];

		long recentSilence = 0;

		int len = breaks.length;
		int i = 0;

		// count the quiet blocks at the end of the song
		while ( i++ < len && breaks[len - i] <= relativeSilenceThreshold ) {
			recentSilence += oneFrameMs;
		}

		if ( recentSilence > 333 )
			closingSilenceStartMs = durationMs - recentSilence;

		return true;
	}

}
