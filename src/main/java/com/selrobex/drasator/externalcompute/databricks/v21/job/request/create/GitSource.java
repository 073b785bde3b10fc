/*
 * A Jackson bean for a job's git source, mapping five properties to git_url, git_provider,
 * git_branch, git_tag and git_commit. NON_NULL leaves out every property that is still null, so a
 * request that sets only url, provider and branch carries just those three keys. Branch, tag and
 * commit are independent fields here: nothing prevents setting more than one, and each one that is
 * set is written. All values are plain strings sent as given, with no check of the url form or the
 * provider name. equals and hashCode cover all five fields.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The remote repository of a Databricks job whose tasks run source files from git: its url, the
 * provider, and the branch, tag or commit to check out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GitSource {
    private String gitUrl;
    private String gitProvider;
    private String gitBranch;
    private String gitTag;
    private String gitCommit;

    @JsonProperty("git_url")
    public String getGitUrl() {
        return gitUrl;
    }

    @JsonProperty("git_url")
    public void setGitUrl(String value) {
        this.gitUrl = value;
    }

    @JsonProperty("git_provider")
    public String getGitProvider() {
        return gitProvider;
    }

    @JsonProperty("git_provider")
    public void setGitProvider(String value) {
        this.gitProvider = value;
    }

    @JsonProperty("git_branch")
    public String getGitBranch() {
        return gitBranch;
    }

    @JsonProperty("git_branch")
    public void setGitBranch(String value) {
        this.gitBranch = value;
    }

    @JsonProperty("git_tag")
    public String getGitTag() {
        return gitTag;
    }

    @JsonProperty("git_tag")
    public void setGitTag(String value) {
        this.gitTag = value;
    }

    @JsonProperty("git_commit")
    public String getGitCommit() {
        return gitCommit;
    }

    @JsonProperty("git_commit")
    public void setGitCommit(String value) {
        this.gitCommit = value;
    }

    @Override
    public boolean equals(Object theOther) {
        if (this == theOther) {
            return true;
        }
        if (!(theOther instanceof GitSource)) {
            return false;
        }
        final GitSource aOther = (GitSource) theOther;
        return Objects.equals(gitUrl, aOther.gitUrl) && Objects.equals(gitProvider, aOther.gitProvider) && Objects.equals(gitBranch, aOther.gitBranch) && Objects.equals(gitTag, aOther.gitTag) && Objects.equals(gitCommit, aOther.gitCommit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gitUrl, gitProvider, gitBranch, gitTag, gitCommit);
    }

    @Override
    public String toString() {
        return "GitSource{gitUrl=" + gitUrl + ", gitProvider=" + gitProvider + ", gitBranch=" + gitBranch + ", gitTag=" + gitTag + ", gitCommit=" + gitCommit + '}';
    }
}
