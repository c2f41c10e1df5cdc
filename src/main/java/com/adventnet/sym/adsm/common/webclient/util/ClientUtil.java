package com.adventnet.sym.adsm.common.webclient.util;

public class ClientUtil {
}
