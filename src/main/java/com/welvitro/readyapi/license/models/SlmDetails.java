/*
 * Mutable model of the SLM status, filled by chained calls and read through getters. With
 * @JsonInclude NON_NULL, Jackson leaves null fields out when it writes one, so an instance holding
 * no licence serializes with only the ping and grace period fields that were set. The nested enums
 * give the allowed values; four of them add fromValue for parsing text.
 */
package com.welvitro.readyapi.license.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * The SLM licence as the server reports it: the last ping result and grace period end, and the
 * licence fields while one is held.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SlmDetails {

    /**
     * Has no fromValue, unlike the enums below; its only constant is SLM.
     */
    public enum IssuerEnum {
        SLM
    }

    /**
     * Also has no fromValue; the two values are OK and NOT_OK.
     */
    public enum PingStatusEnum {
        OK,
        NOT_OK
    }

    public enum StateEnum {
        VALID,
        EXPIRED;

        /**
         * Delegates to valueOf, so matching is exact and case-sensitive: "VALID" gives VALID,
         * while "valid" throws IllegalArgumentException and null throws NullPointerException.
         */
        public static StateEnum fromValue(String value) {
            return valueOf(value);
        }
    }

    public enum TypeEnum {
        FIXED,
        FLOATING;

        /**
         * Same rule as StateEnum.fromValue: "FLOATING" maps, while "floating" throws
         * IllegalArgumentException.
         */
        public static TypeEnum fromValue(String value) {
            return valueOf(value);
        }
    }

    public enum KindEnum {
        USER,
        MACHINE;

        /**
         * Same exact-name rule: "MACHINE" maps, while "Machine" throws IllegalArgumentException.
         */
        public static KindEnum fromValue(String value) {
            return valueOf(value);
        }
    }

    public enum ModelEnum {
        SUBSCRIPTION,
        PERPETUAL;

        /**
         * Same exact-name rule: "PERPETUAL" maps, while an unknown name throws
         * IllegalArgumentException.
         */
        public static ModelEnum fromValue(String value) {
            return valueOf(value);
        }
    }

    private IssuerEnum issuer;
    private String lastPingMessage;
    private PingStatusEnum pingStatus;
    /**
     * These date fields are Strings, stored and returned as given, never parsed or compared here.
     */
    private String gracePeriodEndDateTime;
    private String createdDate;
    private String expirationDate;
    /**
     * Boxed so it can be absent: null is left out of the JSON, while 0 is written.
     */
    private Integer daysToExpiration;
    private String licenseNumber;
    private StateEnum state;
    /**
     * A primitive, so it is false when never set and, never being null, always appears in the JSON
     * despite NON_NULL.
     */
    private boolean trial;
    private TypeEnum type;
    private KindEnum kind;
    private ModelEnum model;
    private Map<String, String> properties;

    /**
     * Each fluent method assigns one field and returns this; there are no setX methods, so
     * chaining is the only way to fill an instance.
     */
    public SlmDetails issuer(IssuerEnum issuer) {
        this.issuer = issuer;
        return this;
    }

    public SlmDetails lastPingMessage(String lastPingMessage) {
        this.lastPingMessage = lastPingMessage;
        return this;
    }

    public SlmDetails pingStatus(PingStatusEnum pingStatus) {
        this.pingStatus = pingStatus;
        return this;
    }

    public SlmDetails gracePeriodEndDateTime(String gracePeriodEndDateTime) {
        this.gracePeriodEndDateTime = gracePeriodEndDateTime;
        return this;
    }

    public SlmDetails createdDate(String createdDate) {
        this.createdDate = createdDate;
        return this;
    }

    public SlmDetails expirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    public SlmDetails daysToExpiration(Integer daysToExpiration) {
        this.daysToExpiration = daysToExpiration;
        return this;
    }

    public SlmDetails licenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
        return this;
    }

    public SlmDetails state(StateEnum state) {
        this.state = state;
        return this;
    }

    public SlmDetails trial(boolean trial) {
        this.trial = trial;
        return this;
    }

    public SlmDetails type(TypeEnum type) {
        this.type = type;
        return this;
    }

    public SlmDetails kind(KindEnum kind) {
        this.kind = kind;
        return this;
    }

    public SlmDetails model(ModelEnum model) {
        this.model = model;
        return this;
    }

    /**
     * Stores the caller's map itself rather than a copy, so later changes to that map show through
     * getProperties.
     */
    public SlmDetails properties(Map<String, String> properties) {
        this.properties = properties;
        return this;
    }

    public IssuerEnum getIssuer() {
        return issuer;
    }

    public String getLastPingMessage() {
        return lastPingMessage;
    }

    public PingStatusEnum getPingStatus() {
        return pingStatus;
    }

    public String getGracePeriodEndDateTime() {
        return gracePeriodEndDateTime;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public Integer getDaysToExpiration() {
        return daysToExpiration;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public StateEnum getState() {
        return state;
    }

    public boolean isTrial() {
        return trial;
    }

    public TypeEnum getType() {
        return type;
    }

    public KindEnum getKind() {
        return kind;
    }

    public ModelEnum getModel() {
        return model;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
