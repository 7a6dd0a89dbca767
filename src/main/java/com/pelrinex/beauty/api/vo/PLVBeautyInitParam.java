package com.pelrinex.beauty.api.vo;

import com.pelrinex.beauty.api.resource.BaseResource;

import java.util.List;

/**
 * Set before init: the resource packages to fetch on top of the bundled ones, and the key and
 * secret the online licence is requested with.
 */
public class PLVBeautyInitParam {
    public List<? extends BaseResource> remoteResourceList;
    public String licenseKey;
    public String licenseSecret;
}
