/**
 * Game-wide limits.
 */
class Config {
    /** Upper bound of a dragon condition (stress, hunger, fatigue, health). */
    static int maxStat = PlayerStats.DEFAULT_LIMIT;
}
