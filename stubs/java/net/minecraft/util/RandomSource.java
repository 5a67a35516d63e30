// Stand-in for Minecraft's RandomSource, handing on to java.util.Random.
package net.minecraft.util;

/**
 * Unseeded create uses nanoTime alone; the game also mixes another value in.
 */
public interface RandomSource {
    int nextInt(int bound);
    long nextLong();
    double nextDouble();

    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        java.util.Random random = new java.util.Random(seed);
        return new RandomSource() {
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public long nextLong() { return random.nextLong(); }
            @Override public double nextDouble() { return random.nextDouble(); }
        };
    }
}
