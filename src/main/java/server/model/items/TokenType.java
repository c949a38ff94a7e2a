/*
 * Maps the integer token-type codes used elsewhere, such as when dropping divi on kills, to
 * lowercase names.
 */
package server.model.items;

public class TokenType {
    
    public static final int DIVI = 0;
    public static final int DOGE = 1;
    public static final int CORE = 2;
    public static final int FLARE = 3;
    
    public static String toString(int tokenType) {
        switch(tokenType) {
            case DIVI:
                return "divi";
            case DOGE:
                return "doge";
            case CORE: 
                return "core";
            case FLARE: 
                return "flare";
        }
        // Codes outside 0 to 3 fall through the switch and get "Unknown", which is capitalised,
        // unlike the known names.
        return "Unknown";
    }

    
}
