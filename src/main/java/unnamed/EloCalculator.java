package unnamed;

/**
 * Calculates ELO changes for PvP matches using the standard ELO formula:
 *
 * <pre>
 *   Expected(A) = 1 / (1 + 10^((Rb − Ra) / 400))
 *   ΔRating     = K × (Actual − Expected)
 * </pre>
 *
 * The absolute delta is rounded and then <b>clamped</b> to the configured
 * [{@code minEloChange}, {@code maxEloChange}] range so that:
 * <ul>
 *   <li>Winners always gain at least {@code minEloChange} points.</li>
 *   <li>Losers always lose at least {@code minEloChange} points.</li>
 *   <li>No single match ever transfers more than {@code maxEloChange} points
 *       regardless of the K-factor or the ELO gap between players.</li>
 * </ul>
 */
public final class EloCalculator {

    private final ConfigManager config;

    public EloCalculator(ConfigManager config) {
        this.config = config;
    }

    /**
     * Calculates the ELO change for one player after a match.
     *
     * @param ownRating      rating before the match
     * @param opponentRating opponent's rating before the match
     * @param won            whether this player won
     * @return positive delta if the player won, negative if they lost;
     *         always 0 when the ELO system is disabled
     */
    public int calculateChange(int ownRating, int opponentRating, boolean won) {
        // Returns 0 when ELO is disabled, so callers can add the delta without checking.
        if (!config.isEloEnabled()) return 0;

        // Example: own 1200 against 1000 gives 10^(-0.5) ≈ 0.316 and expected ≈ 0.76. With K = 32
        // a win is 32 × 0.24 ≈ 7.7, rounded to 8.
        double expected = 1.0 / (1.0 + Math.pow(10.0,
                (opponentRating - ownRating) / 400.0));
        double actual   = won ? 1.0 : 0.0;
        int magnitude   = (int) Math.round(Math.abs(config.getKFactor() * (actual - expected)));

        // Clamped before the sign is applied, so the same bounds hold for gains and losses. If min
        // exceeds max, min wins.
        int clamped = Math.max(config.getMinEloChange(),
                Math.min(config.getMaxEloChange(), magnitude));

        return won ? clamped : -clamped;
    }

    /**
     * Calculates ELO changes for both players in a single match.
     *
     * @param ratingA rating of player A (the "killer" / attacker)
     * @param ratingB rating of player B (the "victim" / defender)
     * @return int[] of length 2: {@code [deltaA, deltaB]}
     */
    public int[] calculateChanges(int ratingA, int ratingB) {
        // Since 1 − Expected(A) equals Expected(B), both calls give the same magnitude and the
        // pair sums to zero.
        return new int[]{
                calculateChange(ratingA, ratingB, true),   // A wins
                calculateChange(ratingB, ratingA, false)   // B loses
        };
    }
}
