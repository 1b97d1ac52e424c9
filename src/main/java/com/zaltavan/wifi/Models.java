/*
 * Two model variants, GT400 and GT460, in that ordinal order.
 */
package com.zaltavan.wifi;

public enum Models {
    GT400,
    GT460
}
