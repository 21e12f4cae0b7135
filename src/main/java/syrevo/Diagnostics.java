/*
 * Gathers text in one static buffer; append adds to it and clear swaps in a new one.
 */
package syrevo;

public final class Diagnostics{

        private static boolean enabled = false;
        private static StringBuffer buffer = new StringBuffer();

        public static final void append(String b)
        {
          buffer.append(b);
        }

        public static final void clear()
        {
          buffer = new StringBuffer();
        }

        /**
         * Returns the live buffer, not a copy.
         */
        public final static StringBuffer getBuffer(){

          return buffer;
        }

        public static final void logException(Exception ex){

        }
}
