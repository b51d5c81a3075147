// Stand-in for the MSA OAID SDK's id supplier, read by reflection in MSAReflectUtil.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
