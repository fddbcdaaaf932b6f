/*
 * Callback that receives the product list once a manager has loaded it.
 */
package com.obnomex.paylib;

import java.util.List;

public interface ProductsListener {
    void onProductsLoaded(List<Product> list);
}
