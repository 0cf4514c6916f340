/*
 * Declares an empty public class with no fields or methods.
 */
package com.welnemex.crm.service;

public class Service {

}
