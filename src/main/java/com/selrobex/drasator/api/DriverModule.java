package com.selrobex.drasator.api;

/**
 * A Guice module which is used to register a particular driver implementation.
 */
public interface DriverModule extends shadow.com.google.inject.google.inject.Module {

}
