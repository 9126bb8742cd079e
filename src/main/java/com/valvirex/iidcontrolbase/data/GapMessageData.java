/*
 * Holds one protocol message (its type, subtype, destination and optional payload) and serializes
 * it into a framed byte array with a length prefix and a one-byte checksum. equals compares all
 * four parts.
 */
package com.valvirex.iidcontrolbase.data;

import java.nio.ByteBuffer;

public class GapMessageData {


	private int messageType;
	private int messageSubtype;
	private int messageDestination;
	private ByteBuffer messageData;

	public int getMessageType() {
		return messageType;
	}


	public int getMessageSubtype() {
		return messageSubtype;
	}



	public int getMessageDestination() {
		return messageDestination;
	}

	public void setMessageDestination(int messageDestination) {
		this.messageDestination = messageDestination;
	}

	private ByteBuffer getMessageData() {
		return messageData;
	}


	public GapMessageData(int messageType, int messageSubtype, int messageDestination, ByteBuffer messageData) {
		this.messageType =  messageType;
		this.messageSubtype = messageSubtype;
		this.messageDestination = messageDestination;
		this.messageData = messageData;
	}

	// Frame: start byte, 16-bit little-endian length, destination, type, subtype, payload, checksum
	public ByteBuffer getMessageBuffer(){
		int messageSize = 0;
		if(getMessageData() != null) {
			// The length counts the whole backing array of the payload buffer, regardless of its
			// position or limit.
			messageSize = getMessageData().array().length;
		}
		// Seven bytes of framing surround the payload, and only the low 16 bits of the length are
		// written: a 300-byte payload gives length bytes 0x2C then 0x01 and a 307-byte frame.
		ByteBuffer bb = ByteBuffer.allocate(messageSize + 7);
		bb.put((byte)0x3b);
		bb.put((byte)(messageSize & 0xff));
		bb.put((byte)((messageSize >> 8) & 0xff));
		bb.put((byte)getMessageDestination());
		bb.put((byte)getMessageType());
		bb.put((byte)getMessageSubtype());

		// The checksum sums the destination, type, subtype and each payload byte as a signed Java
		// byte, then keeps only the low 8 bits.
		int checkSum = getMessageDestination() + getMessageType() + getMessageSubtype();
		for(int i = 0; i < messageSize; i++){
			checkSum += getMessageData().get(i);
		}
		if(messageSize >0) {
			bb.put(getMessageData().array());
		}
		bb.put((byte)(checkSum & 0xff));

		// The buffer's position is left at its end; getMessage reads the full backing array
		// instead.
		return bb;
	}

	public byte[] getMessage(){
		return getMessageBuffer().array();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
		GapMessageData other;
        other = (GapMessageData) obj;
		boolean result = true;
		if(other.messageType != this.messageType){
			result = false;
		}
		if(other.messageSubtype != this.messageSubtype){
			result = false;
		}
		if(other.messageDestination != this.messageDestination){
			result = false;
		}
		// ByteBuffer equality compares the remaining bytes, so two payloads with equal content
		// match.
		if(other.messageData == null ? this.messageData != null : !other.messageData.equals(this.messageData)){
			result = false;
		}

		return result;
	}
}
