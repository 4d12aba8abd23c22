package com.tendcloud.tenddata;

/** Stand-in for TalkingData's order record (the vendor ships no Maven artifact): it only holds what the app adds. */
public class Order {
}
