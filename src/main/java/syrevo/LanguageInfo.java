/*
 * Describes one dictionary by language code, dictionary name and optional suffix, with a display
 * label built once in the constructor.
 */
package syrevo;

public final class LanguageInfo{

        private String languageCode;
        private String dictionaryName;
        private String suffix;
        private String label;
        /**
         * Pairs each code with its display name; the table is searched in order by exact,
         * case-sensitive match on the code.
         */
        private static String [][] languageNames = {
           {"en","English"},{"fr","Fran\u00e7ais"},{"es","Espa\u00F1ol"},{"it","Italiano"},{"de","Deutsch"},
           {"el","\u0395\u03BB\u03BB\u03b7\u03BD\u03b9\u03ba\u03AC"},{"pt","Portugu\u00EAs"},{"da","Dansk"},
           {"no","Norsk"}
        };

        public LanguageInfo(String languageCode, String dictionaryName,String suffix){
                this.languageCode = languageCode;
                this.dictionaryName = dictionaryName;
                this.suffix = suffix; //optional
                // A null or empty suffix is left off: ("fr","Std",null) gives "Français (Std)",
                // and suffix "X" gives "Français (Std) X".
                if (suffix == null || suffix.equals(""))
                    label = getLanguageName(languageCode) + " (" + dictionaryName + ")";
                else                                                                                    
                    label = getLanguageName(languageCode) + " (" + dictionaryName + ") " + suffix;

        }

        private static String getLanguageName(String code){
            for (int i = 0; i < languageNames.length; i++){
                if (code.equals(languageNames[i][0])) return languageNames[i][1];
            }
            // Codes not in the table get the name UNKNOWN, and a null code throws
            // NullPointerException.
            return "UNKNOWN";
        }

        public final String toString(){
                return label;
        }
        public final String getDictionaryName(){
                return dictionaryName;
        }
        public final String getLabel(){
                return label;
        }
        public final String getSuffix(){
                return suffix;
        }
        public final String getLanguageCode(){
                return languageCode;
        }

}
