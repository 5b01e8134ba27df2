package com.example.mapber.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The signed-in member.
 *
 * Sign-in saves a user as its id, fullName, email, phoneNumber and userName, comma-separated, and
 * MainActivity restores it from them in that order; currencyId is not saved and comes back empty.
 * Only fullName and phoneNumber have setters, for the profile screen.
 */
public final class User implements Parcelable {

    private String id;
    private String fullName;
    private String email;
    private String phoneNumber;
    private String userName;
    private String currencyId;

    /**
     * email and userName may be null; currencyId is an empty string for a user restored from the
     * saved line.
     */
    public User(@NonNull String id, @NonNull String fullName, @Nullable String email,
                @NonNull String phoneNumber, @Nullable String userName, @NonNull String currencyId) {
        this.id = id;
        this.fullName = fullName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.userName = userName;
        this.currencyId = currencyId;
    }

    /**
     * Reads the values in the order writeToParcel writes them.
     */
    private User(Parcel p) {
        // readString gives null back for the nullable email and userName. The six reads must keep
        // writeToParcel's order.
        this(p.readString(), p.readString(), p.readString(), p.readString(), p.readString(),
                p.readString());
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getFullName() {
        return fullName;
    }

    /**
     * Changes this object only; the saved comma-separated copy is not rewritten here.
     */
    public void setFullName(@NonNull String fullName) {
        this.fullName = fullName;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @NonNull
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Changes this object only; the saved comma-separated copy is not rewritten here.
     */
    public void setPhoneNumber(@NonNull String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @NonNull
    public String getCurrencyId() {
        return currencyId;
    }

    /**
     * Any change to the fields written or to their order must be mirrored in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(@NonNull Parcel p, int flags) {
        p.writeString(id);
        p.writeString(fullName);
        p.writeString(email);
        p.writeString(phoneNumber);
        p.writeString(userName);
        p.writeString(currencyId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel p) {
            return new User(p);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
