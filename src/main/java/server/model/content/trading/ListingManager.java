package server.model.content.trading;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import server.model.items.ItemDef;
import server.model.players.Player;
import server.util.Misc;

/**
 * The listings file is the source of truth. Almost every method rereads it first, which replaces
 * everything held in memory.
 */
public class ListingManager {
    
    public static final String LISTING_FILE = "data/exchange/listings.dat";
    
    public static ListingManager getInstance() {
        if(instance == null) {
            instance = new ListingManager();
        }
        return instance;
    }
    
    /**
     * Eager instance, so the null check in getInstance does not fire after class load. Building it
     * reads and rewrites the listings file.
     */
    private static ListingManager instance = new ListingManager();
    
    public ArrayList<TradeListing> listings = new ArrayList<>();
    
    /** Constructor */
    public ListingManager() {
        // Startup pass: load, drop listings with item id 32, then save so the file no longer holds
        // them.
        readListings();
        
        //Prune bad data
        listings.removeIf(tl -> tl.itemId == 32);        
        
        saveListings();
    }
    
    /** Check to see if a buy listing can be filled */
    public boolean canFillOrder(TradeListing t) {
        boolean canFill = false;
        // Only listings owned by t.sellerName count. A match needs the same item, the exact same
        // price, and at least t.amount in stock.
        ArrayList<TradeListing> sales = search(t.sellerName);
        for(TradeListing t2 : sales) {
            if(t.itemId == t2.itemId && t.amount <= t2.amount && t.price == t2.price) {
                canFill = true;
            }
        }
        return canFill;
    }
    
    /** Add a buy/sell listing */
    public void addListing(TradeListing t) {
        // Reread before appending, so the save does not drop listings written since the last read.
        readListings();
        listings.add(t);
        saveListings();
    }

    /** Fill an order. 
     * Amount is the amount we want to buy. 
     * Returns the amount purchased. 
     * Returns 0 if no listings exist or the file could not be written. */
    public int processBuyOrder(TradeListing t) {
        // Only the first matching listing is used, so the result can be less than t.amount. For a
        // listing of 5: buying 8 returns 5 and empties it, while buying 3 returns 3 and leaves 2.
        int purchasedAmount = 0;
        readListings();
        for(TradeListing t2 : listings) {
            //Same seller
            if(t2.sellerName.equalsIgnoreCase(t.sellerName)) {
                //Same item and price
                if(t2.itemId == t.itemId && t2.price == t.price) {
                    //Buying the whole listing
                    if(t.amount >= t2.amount) {
                        purchasedAmount = t2.amount;
                        t2.amount = 0;
                        break;
                    } else {
                        purchasedAmount = t.amount;
                        t2.amount -= t.amount;
                        break;
                    }
                } 
            } 
        }
        // Emptied listings are removed before saving, so entries with zero amount never reach the
        // file.
        listings.removeIf(tl -> tl.amount <= 0);
        return saveListings() ? purchasedAmount : 0;
    }
    
    /** Cancel a sell listing */
    public boolean cancelListing(TradeListing t) {
        readListings();
        Iterator<TradeListing> tlist = listings.iterator();
        while(tlist.hasNext()) {
            TradeListing tl = tlist.next();
            // Matches on seller, item, amount and price, and removes only the first such listing.
            if(tl.sellerName.equalsIgnoreCase(t.sellerName) && tl.itemId == t.itemId && tl.amount == t.amount && tl.price == t.price) {
                tlist.remove();
                return saveListings();
            }
        }
        return false;
    }
    
    /** Search by player - returns your own sell orders */
    public ArrayList<TradeListing> search(String sellerName) {
        // Results are the objects read in this call. The next read replaces them, so changes made
        // to a returned listing are not saved.
        ArrayList<TradeListing> listings = new ArrayList<>();
        readListings();
        for(TradeListing l : this.listings) {
            if(l.sellerName.equalsIgnoreCase(sellerName)) {
                listings.add(l);
            }
        }
        return listings;
    } 
    
    /** Sends the sell listings */
    public void sendSellingList(Player p) {
        ArrayList<TradeListing> l = search(p.name);
        p.getPP().sendSellingList(l);
    }
    
    /** Sends the buy listings */
    public void sendBuyingList(String search, Player p) {
        // An empty search shows the newest 20 listings, including the player's own. A text search
        // leaves the player's own listings out.
        if(search.isEmpty()) {
            ArrayList<TradeListing> l = getMostRecentItems();
            p.getPP().sendBuyList(l);
        } else {
            ArrayList<TradeListing> l = search(search, p.name);
            p.getPP().sendBuyList(l);
        }
    }
 
    /** Search for an item by id */
    public ArrayList<TradeListing> search(int itemId) {
        ArrayList<TradeListing> listings = new ArrayList<>();
        readListings();
        for(TradeListing l : this.listings) {
            if(l.itemId == itemId) {
                listings.add(l);
            }
        }
        return listings;
    }
    
    /** Get the most recent 20 items */
    public ArrayList<TradeListing> getMostRecentItems() {
        ArrayList<TradeListing> listings = new ArrayList<>();
        readListings();
        // i runs from 1 to 20, stepping back from the end so the newest listing comes first. With
        // fewer than 20 listings the list is shorter.
        for(int i = 1; i < 21; i++) {
            int index = this.listings.size() - i;
            if(index >= 0) {
                listings.add(this.listings.get(index));
            }
        }
        return listings;
    }
    
    /** Search for an item using a name, excluding the searcher's own listings */
    public ArrayList<TradeListing> search(String itemName, String searcherName) {
        ArrayList<TradeListing> listings = new ArrayList<>();
        readListings();
        for(TradeListing l : this.listings) {
            // Case-insensitive substring match on the item's name.
            if(ItemDef.getInstance().getName(l.itemId).toLowerCase().contains(itemName.toLowerCase()) && !searcherName.equalsIgnoreCase(l.sellerName)) {
                listings.add(l);
            }
        }
        return listings;
    }
    
    public void readListings() {
        try {
            listings.clear();
            ByteBuffer b = Misc.readFile(new File(LISTING_FILE));
            // When the buffer has nothing past its position, the list stays empty.
            if(b.position() >= b.array().length) {
                return;
            }
            // Layout is an int count, then for each listing: an int name length, that many 2-byte
            // chars, then itemId, amount and price as ints. It must match saveListings.
            int numListings = b.getInt();
            for(int i = 0; i < numListings; i++) {
                int strLen = b.getInt();
                String name = "";
                for(int j = 0; j < strLen; j++) {
                    name += b.getChar();
                }
                int itemId = b.getInt();
                int amount = b.getInt();
                int price = b.getInt();
                listings.add(new TradeListing(name,itemId,amount,price));
            }
        } catch (Exception e) {
            // Any read error is printed and keeps whatever listings were parsed before it.
            e.printStackTrace();
        }  
    }
    
    /** Returns false when the file could not be written. */
    public boolean saveListings() {
        try {
            // Each listing takes 16 plus 2 per name character, e.g. 36 bytes for a 10-character
            // name, plus 4 for the count.
            int size = 4;
            for(TradeListing t : listings) {
                size += 16 + 2 * t.sellerName.length();
            }
            ByteBuffer b = ByteBuffer.allocate(size);
            b.putInt(listings.size());
            for(TradeListing t : listings) {
                b.putInt(t.sellerName.length());
                for(int i = 0; i < t.sellerName.length(); i++) {
                    b.putChar(t.sellerName.charAt(i));
                }
                b.putInt(t.itemId);
                b.putInt(t.amount);
                b.putInt(t.price);
            }
            b.flip();
            OutputStream outputStream = new FileOutputStream(LISTING_FILE);
            outputStream.write(b.array());
            outputStream.close();
            System.out.println("Saved " + listings.size() + " listings");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }    
    } 
}
