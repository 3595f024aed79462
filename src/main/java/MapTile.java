/*
 * Plainest working placeholder map data for DragonCanvas (the real maps are not in the project):
 * one byte[] per stage, 11 tile indexes a row, all tile 0.
 */
public class MapTile {
    public static byte[] mapTile1 = new byte[1111];
    public static byte[] mapTile2 = new byte[1188];
    public static byte[] mapTile3 = new byte[1221];

    public MapTile() {
    }
}
