/*
 * Provides an entry point that hands its command-line arguments straight to Jconv.main.
 */
package jp.calvarix.jconv;

public class JconvWrap {
    public static void main(String[] args) {
        Jconv.main(args);
    }
}
