package coldfusion.featurerouter;

/**
 * Stand-in for ColdFusion's edition feature names.
 */
public class EFRConstants {

    public static final String scheduler_new_features = "scheduler_new_features";
}
