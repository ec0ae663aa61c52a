package com.ixririx.ipjh.Object;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A property development of the guest listings, with its photos and labels; favourite is the
 * guest's own wish-list mark, favouriteFlag the "Y"/"N" bookmark of a logged-in user.
 */
public class PojoDevelopmentListing implements Serializable {
    private final String categoryId, categoryName, projectId, projectName, location, address, status, buildingType, currency, price, websiteUrl, landType, landTitleType, landTenure, completionYear, buildUpSize, bedroomMin, bedroomMax, bathroomMin, bathroomMax, carparkMin, carparkMax, totalUnits, developer, description, projectHighlight, feature, priceHighlight, landSize, availability, availabilitySpace;
    private final ArrayList<PojoDevListingAttachments> attachments;
    private final ArrayList<String> labels;
    private boolean favourite;
    private String favouriteFlag;

    public PojoDevelopmentListing(String categoryId, String categoryName, String projectId, String projectName, String location, String address, String status, String buildingType, String currency, String price, String websiteUrl, String landType, String landTitleType, String landTenure, String completionYear, String buildUpSize, String bedroomMin, String bedroomMax, String bathroomMin, String bathroomMax, String carparkMin, String carparkMax, String totalUnits, String developer, String description, String projectHighlight, String feature, String favouriteFlag, String priceHighlight, String landSize, String availability, String availabilitySpace,
                                  ArrayList<PojoDevListingAttachments> attachments, ArrayList<String> labels, boolean favourite) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.projectId = projectId;
        this.projectName = projectName;
        this.location = location;
        this.address = address;
        this.status = status;
        this.buildingType = buildingType;
        this.currency = currency;
        this.price = price;
        this.websiteUrl = websiteUrl;
        this.landType = landType;
        this.landTitleType = landTitleType;
        this.landTenure = landTenure;
        this.completionYear = completionYear;
        this.buildUpSize = buildUpSize;
        this.bedroomMin = bedroomMin;
        this.bedroomMax = bedroomMax;
        this.bathroomMin = bathroomMin;
        this.bathroomMax = bathroomMax;
        this.carparkMin = carparkMin;
        this.carparkMax = carparkMax;
        this.totalUnits = totalUnits;
        this.developer = developer;
        this.description = description;
        this.projectHighlight = projectHighlight;
        this.feature = feature;
        this.favouriteFlag = favouriteFlag;
        this.priceHighlight = priceHighlight;
        this.landSize = landSize;
        this.availability = availability;
        this.availabilitySpace = availabilitySpace;
        this.attachments = attachments;
        this.labels = labels;
        this.favourite = favourite;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getLocation() {
        return location;
    }

    public String getStatus() {
        return status;
    }

    public String getBuildingType() {
        return buildingType;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrice() {
        return price;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public String getLandType() {
        return landType;
    }

    public String getLandTitleType() {
        return landTitleType;
    }

    public String getLandTenure() {
        return landTenure;
    }

    public String getCompletionYear() {
        return completionYear;
    }

    public String getBuildUpSize() {
        return buildUpSize;
    }

    public String getBedroomMin() {
        return bedroomMin;
    }

    public String getBedroomMax() {
        return bedroomMax;
    }

    public String getBathroomMin() {
        return bathroomMin;
    }

    public String getBathroomMax() {
        return bathroomMax;
    }

    public String getCarparkMin() {
        return carparkMin;
    }

    public String getCarparkMax() {
        return carparkMax;
    }

    public String getTotalUnits() {
        return totalUnits;
    }

    public String getDeveloper() {
        return developer;
    }

    public String getDescription() {
        return description;
    }

    public String getPriceHighlight() {
        return priceHighlight;
    }

    public String getLandSize() {
        return landSize;
    }

    public String getAvailability() {
        return availability;
    }

    public String getAvailabilitySpace() {
        return availabilitySpace;
    }

    public ArrayList<PojoDevListingAttachments> getAttachments() {
        return attachments;
    }

    public ArrayList<String> getLabels() {
        return labels;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public String getFavouriteFlag() {
        return favouriteFlag;
    }

    public void setFavouriteFlag(String flag) {
        this.favouriteFlag = flag;
    }
}
