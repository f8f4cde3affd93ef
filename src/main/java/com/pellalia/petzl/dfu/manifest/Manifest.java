package com.pellalia.petzl.dfu.manifest;

/**
 * Content of a DFU manifest. Only ManifestFile names it, and nothing reads one, so it holds
 * nothing.
 */
public class Manifest {
}
