package com.velralor.android.responses;

/**
 * The reply to a participant update or removal; nothing in it is read.
 */
public class CartParticipantResponse {
}
