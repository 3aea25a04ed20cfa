/* Stand-in for the vendor licence framework's Customer: the owner's details sent with an online activation. */
package dev.entities;

public class Customer {

    private String email;
    private String firstName;
    private String lastName;
    private String title;
    private String company;
    private String address;
    private String city;
    private String zip;
    private String state;
    private String country;
    private String phone;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
