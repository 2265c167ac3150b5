// Stand-in for the MSA OAID SDK (com.bun.supplier): the supplier of the advertising identifier.
package com.bun.supplier;

public interface IdSupplier {
    String getOAID();
}
