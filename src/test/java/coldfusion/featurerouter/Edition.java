package coldfusion.featurerouter;

/**
 * A test's own call to the edition check: allows or refuses the scheduler's edition features.
 */
public class Edition {

    /**
     * Flips the shared router's scheduler_new_features switch, which stays set until flipped back.
     */
    public static void allow(boolean allow) {
        FeatureRouter.getInstance().setAllowed(EFRConstants.scheduler_new_features, allow);
    }
}
