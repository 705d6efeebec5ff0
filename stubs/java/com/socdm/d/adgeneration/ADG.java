// Stand-in for the Ad Generation SDK: the banner view type (never filled).
package com.socdm.d.adgeneration;

public class ADG {
}
