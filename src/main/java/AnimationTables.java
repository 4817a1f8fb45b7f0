public final class AnimationTables {
    // menu actions per menu mode: 0 lists every item, 1 (no saved game) skips "continue"
    public static final int[][] menuActions = {{0, 1, 2, 3, 4, 5}, {1, 2, 3, 4, 5}};
    public static final int[] menuStartY = {55, 60};
    // frame steps of the two spinning menu balls, each within -32..32
    public static final int[] stepsX = {1, 2, 3, 3, 2, 1, 0, -1, -2, -3, -3, -2, -1, 0};
    public static final int[] stepsY = {2, 2, 1, 0, -1, -2, -2, -1, 0, 1};
    public static final int[] ballSprites = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    // x of the left and the right arrow in level select
    public static final int[] arrowX = {12, 112};
}
