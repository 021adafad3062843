# Prints the UTF-8 text that DPAPI (CurrentUser scope) protects in $env:ITS_SERVICE_DPAPI_FILE.
$ErrorActionPreference = 'Stop'
try {
    Add-Type -AssemblyName System.Security
    $protected = [System.IO.File]::ReadAllBytes($env:ITS_SERVICE_DPAPI_FILE)
    $plain = [System.Security.Cryptography.ProtectedData]::Unprotect(
        $protected, $null, [System.Security.Cryptography.DataProtectionScope]::CurrentUser)
    $output = [Console]::OpenStandardOutput()
    $output.Write($plain, 0, $plain.Length)
    $output.Flush()
    [Array]::Clear($plain, 0, $plain.Length)
    exit 0
} catch {
    exit 1
}
