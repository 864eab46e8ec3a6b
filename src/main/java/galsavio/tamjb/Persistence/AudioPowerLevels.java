package galsavio.tamjb.Persistence;

/** Audio power levels of a track. Nothing measures or reads them yet. */
public class AudioPowerLevels {
}
