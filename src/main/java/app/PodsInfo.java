/*
 * Holds one immutable battery snapshot of the pods: the single constructor sets every public final
 * field once and nothing changes them afterwards, so a built reading can be handed around and read
 * without further setup.
 */
package app;

/**
 * One battery reading of the connected pods. A level of 127 means unknown and -1 means not
 * reported; podsType is the model index that MainActivity turns into its type text.
 */
public final class PodsInfo {
    public final int leftLevel;
    public final int caseLevel;
    public final int rightLevel;
    public final int singleLevel;
    public final boolean leftCharging;
    public final boolean rightCharging;
    public final boolean caseCharging;
    public final boolean singleCharging;
    /**
     * When this is true the reading describes one unit, so singleLevel and singleCharging carry
     * its state; nothing here checks that the left and right values agree with the flag.
     */
    public final boolean isSingle;
    public final int podsType;

    /**
     * Values are stored exactly as given, with no range check, so callers must pass 127 or -1
     * themselves for unknown or unreported levels.
     */
    public PodsInfo(int leftLevel, int caseLevel, int rightLevel, int singleLevel, boolean leftCharging,
                    boolean rightCharging, boolean caseCharging, boolean singleCharging, boolean isSingle,
                    int podsType) {
        this.leftLevel = leftLevel;
        this.caseLevel = caseLevel;
        this.rightLevel = rightLevel;
        this.singleLevel = singleLevel;
        this.leftCharging = leftCharging;
        this.rightCharging = rightCharging;
        this.caseCharging = caseCharging;
        this.singleCharging = singleCharging;
        this.isSingle = isSingle;
        this.podsType = podsType;
    }
}
