package app.billing;

/**
 * One row of the purchase list: a SKU, or the "action" and "personal" offers.
 */
class ProductItem {
    /**
     * The fields are package-private and are filled only by the constructor below.
     */
    String id;
    String title;
    String price;
    String icon;

    /**
     * Stores the values as given and checks none of them for null.
     */
    ProductItem(String id, String title, String price, String icon) {
        this.id = id;
        this.title = title;
        this.price = price;
        this.icon = icon;
    }
}
