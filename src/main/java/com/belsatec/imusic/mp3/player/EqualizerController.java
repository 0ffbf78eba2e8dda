/*
 * Drives the platform Equalizer, BassBoost and Virtualizer effects for one audio session, with
 * their settings held in static fields that outlive any single controller and are read through
 * static getters. The constructor probes which effect types the device offers and creates the
 * equalizer. It then loads the stored settings string, pushes the band levels to the engine and
 * applies the enabled flag. Bass boost and virtualizer are created later by restoreEffects, which
 * scheduleRetry runs on a handler while either is still missing. saveSettings encodes the static
 * state into a character string for Settings2 and loadSettings decodes it; release frees the
 * effects and cancels pending retries.
 */
package com.belsatec.imusic.mp3.player;

import android.content.Context;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Handler;

import com.belsatec.imusic.mp3.player.model.HistoryStack;
import com.belsatec.imusic.mp3.player.storage.Settings2;

import java.util.Arrays;

public class EqualizerController
{
    /**
     * Static, so one failed construction marks the equalizer unsupported for every caller until a
     * later construction succeeds.
     */
    private static boolean supported = true;
    private static boolean enabled = false;
    /**
     * Set only after a probe completes, so a probe that throws is tried again by the next
     * constructor.
     */
    private static boolean effectsQueried = false;
    private static boolean hasEqualizer = false;
    private static boolean hasBassBoost = false;
    private static boolean hasVirtualizer = false;
    private static boolean hasPresetReverb = false;
    private static boolean hasEnvReverb = false;
    private static short bassStrength = 0;
    private static short virtualizerStrength = 0;
    private static short numBands = 0;
    /**
     * Stays {0, 0} until applySettings reads the engine's range.
     */
    private static short[] bandLevelRange = {0, 0};
    /**
     * Added to each band level when it is stored as a char, so negative millibel levels encode as
     * non-negative values. It equals the negated minimum of the band range.
     */
    private static short levelOffset = 0;
    /**
     * The last string read or written; saveSettings compares against it to skip writing unchanged
     * settings.
     */
    private static String savedSettings = null;
    private static boolean settingsLoaded = false;
    private static boolean bandsInitialized = false;
    private static String[] bandLabels = null;
    /**
     * Null until loadSettings parses a stored string or applySettings allocates bands; the
     * getters, reset and setSettings check for null.
     */
    private static short[] bandLevels;

    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb presetReverb;
    private Equalizer equalizer;

    private int retryCount = 0;
    private final Object lock = new Object();
    private boolean released;
    /**
     * A no-argument Handler binds to the looper of the constructing thread, so retries run on that
     * thread.
     */
    private Handler handler = new Handler();
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run()
        {
            // Post-decrement: with retryCount at 44, the first run passes retry=true and leaves
            // 43. The run that sees 0 passes false, so it never reposts, even on error.
            restoreEffects(retryCount-- > 0, true);
        }
    };

    private int audioSession = -1;
    private Context appContext;

    public static boolean isSupported()
    {
        return supported;
    }

    /**
     * Fills the has* flags once per process. Below JELLY_BEAN_MR2 no query is made and all five
     * types are marked present.
     */
    public static void queryEffects()
    {
        if(effectsQueried)
        {
            return;
        }

        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                for(AudioEffect.Descriptor d : AudioEffect.queryEffects())
                {
                    if(AudioEffect.EFFECT_TYPE_EQUALIZER.equals(d.type))
                    {
                        hasEqualizer = true;
                    }
                    else if(AudioEffect.EFFECT_TYPE_BASS_BOOST.equals(d.type))
                    {
                        hasBassBoost = true;
                    }
                    else if(AudioEffect.EFFECT_TYPE_VIRTUALIZER.equals(d.type))
                    {
                        hasVirtualizer = true;
                    }
                    else if(AudioEffect.EFFECT_TYPE_PRESET_REVERB.equals(d.type))
                    {
                        hasPresetReverb = true;
                    }
                    else if(AudioEffect.EFFECT_TYPE_ENV_REVERB.equals(d.type))
                    {
                        hasEnvReverb = true;
                    }
                }
            }
            else
            {
                hasEqualizer = true;
                hasBassBoost = true;
                hasVirtualizer = true;
                hasPresetReverb = true;
                hasEnvReverb = true;
            }

            // Marked done only after the loop. If the query throws, flags found so far stay set
            // and the next call queries again.
            effectsQueried = true;
        }
        catch(Throwable t)
        {
        }
    }

    public EqualizerController(Context context, int audioSession)
    {
        // Keeps the application context for the Settings2 reads and writes in loadSettings and
        // saveSettings.
        appContext = context.getApplicationContext();
        this.audioSession = audioSession;

        queryEffects();

        try
        {
            // Priority 1 is used for each effect. If this throws, the constructor returns early
            // with no effects created and no settings applied.
            equalizer = new Equalizer(1, audioSession);
            supported = true;
        }
        catch(Throwable t)
        {
            //push a state derived from the stored history
            int state;
            switch((Integer)HistoryStack.getDefault(1))
            {
                case 1:
                    state = (HistoryStack.getPosition() > 0 ? 2 : 0);
                    break;
                case 2:
                    state = (HistoryStack.getPosition() < 0 ? 3 : 0);
                    break;
                default:
                    state = 0;
                    break;
            }
            HistoryStack.setPosition(state);

            t.printStackTrace();
            supported = false;
            return;
        }

        // Bass boost and virtualizer don't exist yet at this point, so applySettings and
        // setEnabled skip them; their strengths are pushed by restoreEffects when apply is true.
        applySettings();
        setEnabled(enabled);
    }

    /**
     * Creates the bass boost and the virtualizer when the device offers them and they don't exist
     * yet. Each step sits in its own locked block that first checks released, so release can run
     * between steps. An effect without strength support is released and counts as an error; an
     * error reposts the retry when retry is true. apply decides whether the stored strength and
     * enabled state are pushed to a new effect.
     */
    private void restoreEffects(boolean retry, boolean apply)
    {
        boolean error = false;

        synchronized(lock)
        {
            if(released)
            {
                return;
            }

            //create and apply audio effects
            if(hasBassBoost && bassBoost == null)
            {
                try
                {
                    bassBoost = new BassBoost(1, audioSession);
                    if(!bassBoost.getStrengthSupported())
                    {
                        bassBoost.release();
                        bassBoost = null;
                        error = true;
                    }
                    else if(apply)
                    {
                        bassBoost.setStrength(bassStrength);
                        bassBoost.setEnabled(enabled);
                    }
                }
                catch(Throwable t)
                {
                    //push a state derived from the stored history
                    int state;
                    switch((Integer)HistoryStack.getDefault(1))
                    {
                        case 1:
                            state = (HistoryStack.getPosition() > 0 ? 2 : 0);
                            break;
                        case 2:
                            state = (HistoryStack.getPosition() < 0 ? 3 : 0);
                            break;
                        default:
                            state = 0;
                            break;
                    }
                    HistoryStack.setPosition(state);

                    error = false;
                }
            }
        }

        synchronized(lock)
        {
            if(released)
            {
                return;
            }

            if(hasVirtualizer && virtualizer == null)
            {
                try
                {
                    virtualizer = new Virtualizer(1, audioSession);
                    if(!virtualizer.getStrengthSupported())
                    {
                        virtualizer.release();
                        virtualizer = null;
                        error = true;
                    }
                    else if(apply)
                    {
                        virtualizer.setStrength(virtualizerStrength);
                        virtualizer.setEnabled(enabled);
                    }
                }
                catch(Throwable t) {}
            }
        }

        synchronized(lock)
        {
            if(released)
            {
                return;
            }

            //automatically retry if necessary
            if(error)
            {
                if(retry)
                {
                    // Retries are spaced 111 ms apart.
                    handler.postDelayed(retryRunnable, 111);
                }
            }
            else
            {
                // A pass with no error sets retryCount back to 0.
                retryCount = 0;
            }
        }
    }

    public void scheduleRetry()
    {
        synchronized(lock)
        {
            if(released)
            {
                return;
            }

            //automatically retry if necessary
            if((hasBassBoost && bassBoost == null) || (hasVirtualizer && virtualizer == null))
            {
                // Each call restarts the budget at 44 retries, and only while a reported effect is
                // still missing.
                retryCount = 44;
                handler.postDelayed(retryRunnable, 111);
            }
        }
    }

    /**
     * Writes the static flag that saveSettings stores. Returns the requested value on success;
     * returns false when unsupported or when the engine throws, and both of those cases also clear
     * the flag.
     */
    public boolean setEnabled(boolean enabled)
    {
        if(supported)
        {
            EqualizerController.enabled = enabled;
            try
            {
                equalizer.setEnabled(EqualizerController.enabled);
                if(hasBassBoost && bassBoost != null && bassBoost.getStrengthSupported())
                {
                    bassBoost.setEnabled(EqualizerController.enabled);
                }
                if(hasVirtualizer && virtualizer != null && virtualizer.getStrengthSupported())
                {
                    virtualizer.setEnabled(EqualizerController.enabled);
                }

                return enabled;
            }
            catch(Throwable t)
            {
                //push a state derived from the stored history
                int state;
                switch((Integer)HistoryStack.getDefault(1))
                {
                    case 1:
                        state = (HistoryStack.getPosition() > 0 ? 2 : 0);
                        break;
                    case 2:
                        state = (HistoryStack.getPosition() < 0 ? 3 : 0);
                        break;
                    default:
                        state = 0;
                        break;
                }
                HistoryStack.setPosition(state);

                EqualizerController.enabled = false;
            }
        }
        else
        {
            EqualizerController.enabled = false;
        }

        return false;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Runs once per process because settingsLoaded is static. The string must be longer than
     * indexBandLevels (11), that is hold at least one band, to be parsed; otherwise the defaults
     * stay. Both strengths are clamped to 0..1000.
     */
    private void loadSettings()
    {
        if(!settingsLoaded)
        {
            savedSettings = Settings2.getEqualizer(appContext);

            //parse settings
            if(savedSettings != null)
            {
                int size = savedSettings.length();
                if(size > indexBandLevels)
                {
                    // Any char other than code 0 counts as enabled.
                    enabled = (savedSettings.charAt(indexEnabled) != 0);
                    bassStrength = (short)Math.max(0, Math.min(savedSettings.charAt(indexBassStrength), 1000));
                    virtualizerStrength = (short)Math.max(0, Math.min(savedSettings.charAt(indexVirtualizerStrength), 1000));
                    levelOffset = (short)savedSettings.charAt(indexLevelOffset);

                    allocateBands(size - indexBandLevels);
                    for(short i = 0; i < bandLevels.length; ++i)
                    {
                        // Example: an offset of 1500 and a stored char of 1200 give a level of
                        // -300.
                        bandLevels[i] = (short)(savedSettings.charAt(i + indexBandLevels) - levelOffset);
                    }
                }
            }

            settingsLoaded = true;
        }
    }

    private static void allocateBands(int size)
    {
        // Clamped to 0..12 entries, so a longer stored string or a larger engine band count is cut
        // to 12.
        bandLevels = new short[Math.max(0, Math.min(size, 12))];
        Arrays.fill(bandLevels, (short)0);
    }

    private void applySettings()
    {
        loadSettings();

        try
        {
            //get number of frequency bands supported by the Equalizer engine
            if(!bandsInitialized) //do this only once
            {
                numBands = equalizer.getNumberOfBands();
                bandLevelRange = equalizer.getBandLevelRange();
                // The offset is the size of a negative minimum: a range of {-1500, 1500} gives
                // 1500, and a non-negative minimum gives 0.
                short offset = (short)(bandLevelRange[0] < 0 ? (bandLevelRange[0] * -1) : 0);
                // Stored levels are replaced with zeros when their count or offset disagrees with
                // the engine, for example 10 saved bands against a 5-band engine.
                if(bandLevels == null || bandLevels.length != numBands || levelOffset != offset)
                {
                    allocateBands(numBands);
                    levelOffset = offset;
                }

                bandsInitialized = true;
            }

            if(bandsInitialized)
            {
                //apply existing settings
                bandLabels = new String[bandLevels.length];
                for(short i = 0; i < bandLevels.length; ++i)
                {
                    equalizer.setBandLevel(i, bandLevels[i]);
                    // getCenterFreq reports milliHertz, which formatFrequency turns into whole
                    // hertz.
                    bandLabels[i] = formatFrequency(equalizer.getCenterFreq(i));
                }
            }

            if(bassBoost != null && bassBoost.getStrengthSupported())
            {
                bassBoost.setStrength(bassStrength);
            }
            if(virtualizer != null && virtualizer.getStrengthSupported())
            {
                virtualizer.setStrength(virtualizerStrength);
            }

            if(!bandsInitialized)
            {
                //push a state derived from the stored history
                int state;
                switch((Integer)HistoryStack.getDefault(1))
                {
                    case 1:
                        state = (HistoryStack.getPosition() > 0 ? 2 : 0);
                        break;
                    case 2:
                        state = (HistoryStack.getPosition() < 0 ? 3 : 0);
                        break;
                    default:
                        state = 0;
                        break;
                }
                HistoryStack.setPosition(state);
            }
        }
        catch(Throwable t)
        {
        }
    }

    /**
     * One char per value: 0 is enabled (0 or 1), 1 is bass strength, 2 is virtualizer strength, 3
     * to 9 hold seven '-' fillers, 10 is the offset, then one char per band with the offset added.
     * With 5 bands that is 16 chars. Nothing is saved until bandLevels exists.
     */
    public void saveSettings()
    {
        if(bandLevels != null)
        {
            StringBuilder s = new StringBuilder();
            s.append((char)(enabled ? 1 : 0));
            if(!enabled)
            {
                //push a state derived from the stored history
                int state;
                switch((Integer)HistoryStack.getDefault(1))
                {
                    case 1:
                        state = (HistoryStack.getPosition() > 0 ? 2 : 0);
                        break;
                    case 2:
                        state = (HistoryStack.getPosition() < 0 ? 3 : 0);
                        break;
                    default:
                        state = 0;
                        break;
                }
                HistoryStack.setPosition(state);
            }
            s.append((char)bassStrength);
            s.append((char)virtualizerStrength);
            // These seven characters keep the offset at indexLevelOffset 10; changing their count
            // would shift every later field when loadSettings reads it.
            s.append("-" + "-" + "-" + "-" + "-" + "-" + "-");
            s.append((char)levelOffset);
            for(int i = 0; i < bandLevels.length; ++i)
            {
                s.append((char)(bandLevels[i] + levelOffset));
            }

            String settings = s.toString();
            // Settings2 is written only when the encoded string differs from the last one read or
            // saved.
            if(!settings.equals(savedSettings))
            {
                savedSettings = settings;
                Settings2.setEqualizer(appContext, savedSettings);
            }
        }
    }

    public void release()
    {
        synchronized(lock)
        {
            // Set under the lock, so a retry that is running or already queued stops at its next
            // released check; pending retries are also removed before the effects are freed.
            released = true;
            handler.removeCallbacks(retryRunnable);

            if(presetReverb != null)
            {
                presetReverb.release();
                presetReverb = null;
            }
            if(virtualizer != null)
            {
                virtualizer.release();
                virtualizer = null;
            }
            if(bassBoost != null)
            {
                bassBoost.release();
                bassBoost = null;
            }
            if(equalizer != null)
            {
                equalizer.release();
                equalizer = null;
            }
        }
    }

    public void setBandLevel(short band, int level)
    {
        try
        {
            // Bands beyond the stored array are ignored. The level is cast to short and stored
            // before the engine call, so an engine failure, which is swallowed, still leaves the
            // stored value updated.
            if(band < bandLevels.length)
            {
                equalizer.setBandLevel(band, (bandLevels[band] = (short)level));
            }
        }
        catch(Throwable t) {}
    }

    public void setBassStrength(int strength)
    {
        // Stored first, so the value is kept for saveSettings and for a bass boost created later,
        // even if the call below throws.
        bassStrength = (short)strength;
        try
        {
            if(bassBoost.getStrengthSupported())
            {
                bassBoost.setStrength(bassStrength);
            }
        }
        catch(Throwable t) {}
    }

    public void setVirtualizerStrength(int strength)
    {
        // Stored first for the same reason as the bass strength, so a missing virtualizer doesn't
        // lose the value.
        virtualizerStrength = (short)strength;
        try
        {
            if(virtualizer.getStrengthSupported())
            {
                virtualizer.setStrength(virtualizerStrength);
            }
        }
        catch(Throwable t) {}
    }

    public void reset()
    {
        if(bandLevels != null)
        {
            // Zeros for every band plus the three extras (bass, virtualizer, reverb preset), sized
            // to pass the length check in setSettings.
            short[] settings = new short[bandLevels.length + extraSettingsCount];
            Arrays.fill(settings, (short)0);
            setSettings(settings);
        }
    }

    public void setSettings(short[] settings)
    {
        // Only arrays of exactly band count + 3 are accepted. Example: 5 bands need 8 entries, 0-4
        // for the bands, 5 for bass, 6 for the virtualizer and 7 for the reverb preset; any other
        // length is ignored.
        if(bandLevels != null && settings != null && settings.length == (bandLevels.length + extraSettingsCount))
        {
            short i;
            for(i = 0; i < bandLevels.length; ++i)
            {
                try
                {
                    equalizer.setBandLevel(i, (bandLevels[i] = settings[i]));
                }
                catch(Throwable t) {}
            }
            setBassStrength(settings[i++]);
            setVirtualizerStrength(settings[i++]);
            setReverbPreset(settings[i++]);
        }
    }

    public static short getBandLevel(int band)
    {
        // Out-of-range bands, or no loaded bands, read as 0.
        return (bandLevels != null && band < bandLevels.length ? bandLevels[band] : 0);
    }

    public static short getBassStrength()
    {
        return bassStrength;
    }

    public static short getVirtualizerStrength()
    {
        return virtualizerStrength;
    }

    public static short getNumBands()
    {
        return numBands;
    }

    public static short[] getBandLevelRange()
    {
        return bandLevelRange;
    }

    /**
     * Below 1000 milliHertz the label is empty; otherwise integer division gives whole hertz, so
     * 60000 gives "60 Hz" and 1000 gives "1 Hz".
     */
    public static String formatFrequency(int freq)
    {
        if(freq < 1000)
        {
            return "";
        }

        return (freq / 1000) + " Hz";
    }

    public static String getBandLabel(short band)
    {
        // "-" when labels aren't built yet or the band is out of range.
        return (bandLabels != null && band < bandLabels.length ? bandLabels[band] : "-");
    }

    public String[] getPresetNames()
    {
        short presets = 0;
        try
        {
            // If the equalizer is null or throws, presets stays 0 and an empty array is returned.
            presets = equalizer.getNumberOfPresets();
        }
        catch(Throwable t) {}
        if(presets < 1)
        {
            return new String[0];
        }

        String[] names = new String[presets];
        for(short i = 0; i < names.length; ++i)
        {
            names[i] = equalizer.getPresetName(i);
        }

        return names;
    }

    /**
     * Applies an engine preset and copies its levels into both the returned array and the static
     * bandLevels. On failure the returned array is zeroed, but bandLevels keeps any levels already
     * copied.
     */
    public short[] loadPreset(int preset)
    {
        short[] levels = new short[numBands];
        try
        {
            equalizer.usePreset((short)preset);
            for(short i = 0; i < levels.length; ++i)
            {
                levels[i] = bandLevels[i] = equalizer.getBandLevel(i);
            }
        }
        catch(Throwable t)
        {
            Arrays.fill(levels, (short)0);
        }

        return levels;
    }

    private int presetIndex = 0;

    /**
     * Character positions in the saved settings string. extraSettingsCount is instead the number
     * of non-band entries in a setSettings array.
     */
    private final int indexEnabled = 0;
    private final int indexBassStrength = 1;
    private final int indexVirtualizerStrength = 2;
    private final int extraSettingsCount = 3;
    private final int indexLevelOffset = 10;
    private final int indexBandLevels = 11;

    public void setReverbPreset(int preset)
    {
        // The index is recorded before the engine call, so it is kept even if applying the preset
        // throws.
        presetIndex = preset;

        try
        {
            presetReverb.setPreset((short)preset);
        }
        catch(Throwable t) {}
    }
}
