package com.ralrorix.petinfohelper

import com.ralrorix.petinfohelper.stubserver.PetStubServer

/**
 * One local stand-in server for the whole test run, started on a free loopback port on first use;
 * the app's services read its address from petinfohelper.base_url (PetSyncManager keeps its service).
 */
object TestServer {
    val server: PetStubServer by lazy {
        PetStubServer.start(0).also { System.setProperty("petinfohelper.base_url", it.baseUrl) }
    }
}
