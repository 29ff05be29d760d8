public interface TableConstants {

  /**
   * Three pairs of RGB colors.
   */
  public static final int[][] colorPairs = new int[][] {
    {0x541A03, 0x995B1C},
    {0x0C3444, 0x295480},
    {0x054F48, 0x1F8192}
  };

}
